/*
 * Sends a like or unlike for a moment. Callers apply the change locally first, and this rolls it
 * back and repaints if the call fails.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.Moments

suspend fun toggleLike(moment: Moments.Moment, on: Boolean, paintLikes: () -> Unit) {
    val canLike = com.pelrolin.cerca.family.Moments.like(moment, on)
    // Undo the local change when the like call fails
    if (!canLike) {
        val canMeGusta = !on
        moment.liked = canMeGusta
        val canMeGusta2 = moment.likes
        val canMeGusta3 = if (on) -1 else 1
        moment.likes = canMeGusta2 + canMeGusta3
        paintLikes()
    }
}
