/*
 * Sets or clears a like, updating the moment locally only after the server answers.
 */
package com.pelrolin.cerca.family

suspend fun Moments.like(moment: Moments.Moment, on: Boolean): Boolean {
    val api = Moments.api() ?: return false
    val r = api.momentLike(moment.id, on).getOrNull() ?: return false
    moment.liked = on
    // If the response has no likes field, the previous count is kept.
    moment.likes = r.optInt("likes", moment.likes)
    return true
}
