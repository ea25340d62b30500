/*
 * Asks the server to delete one comment; returns false when api() gives null.
 */
package com.pelrolin.cerca.family

suspend fun Moments.deleteComment(moment: Moments.Moment, comment: Moments.Comment): Boolean {
    val api = Moments.api() ?: return false
    return api.momentCommentDelete(moment.id, comment.id).isSuccess
}
