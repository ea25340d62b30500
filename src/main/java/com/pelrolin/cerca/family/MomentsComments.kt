/*
 * Fetches a moment's comments from the server and opens each sealed body with the moment's key,
 * building Comment objects in server order.
 */
package com.pelrolin.cerca.family

import kotlin.text.Charsets

suspend fun Moments.comments(moment: Moments.Moment): Result<List<Moments.Comment>> {
    val api = Moments.api() ?: return Result.failure(IllegalStateException("Sin cuenta"))
    val json = api.momentComments(moment.id).getOrElse { return Result.failure(it) }
    // A response without a comments array counts as success with no comments rather than failure.
    val arr = json.optJSONArray("comments") ?: return Result.success(emptyList())
    val out = ArrayList<Moments.Comment>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Comments that fail to decrypt are skipped
        val text = runCatching {
            String(CercaCrypto.openWithKey(moment.key, o.getString("sealed")), Charsets.UTF_8)
        }.getOrNull() ?: continue
        out += Moments.Comment(
            id = o.getLong("id"), text = text, createdMs = o.getLong("created_ms"),
            senderDeviceId = o.optString("sender_device_id"),
            senderName = o.optString("sender_name").ifBlank { "Alguien" },
            mine = o.optBoolean("mine"),
        )
    }
    return Result.success(out)
}
