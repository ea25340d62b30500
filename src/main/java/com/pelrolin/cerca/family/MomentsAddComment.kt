/*
 * Seals the trimmed comment text as UTF-8 with the moment's own key, then posts it; returns false
 * when api() gives null.
 */
package com.pelrolin.cerca.family

import kotlin.text.Charsets

suspend fun Moments.addComment(moment: Moments.Moment, text: String): Boolean {
    val api = Moments.api() ?: return false
    val sealedB64 = CercaCrypto.sealWithKey(moment.key, text.trim().toByteArray(Charsets.UTF_8))
    return api.momentCommentAdd(moment.id, sealedB64).isSuccess
}
