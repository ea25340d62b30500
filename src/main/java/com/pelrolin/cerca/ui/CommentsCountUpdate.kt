/*
 * Writes a moment's comment count into a text view, blank when the count is zero or less.
 */
package com.pelrolin.cerca.ui

import android.widget.TextView
import com.pelrolin.cerca.family.Moments

class CommentsCountUpdate(private val commentsTxt: TextView, private val moment: Moments.Moment) : Function0<Unit> {
    override fun invoke() {
        this.commentsTxt.text = if (this.moment.comments > 0) this.moment.comments.toString() else ""
    }
}
