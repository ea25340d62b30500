/*
 * Repaints a moment's like state: a filled coral heart when liked, an outlined heart in the
 * foreground colour otherwise, and the like count, blank at zero.
 */
package com.pelrolin.cerca.ui

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.Moments

class PaintLikes(private val heart: ImageView, private val moment: Moments.Moment, private val likesTxt: TextView) : Function0<Unit> {
    /**
     * Reads liked and likes when invoked, so callers run it after changing either field.
     */
    override fun invoke() {
        this.heart.setImageResource(if (this.moment.liked) R.drawable.ms_favorite else R.drawable.ms_favorite_border)
        this.heart.imageTintList = ColorStateList.valueOf(if (this.moment.liked) CalmaTheme.coral else CalmaTheme.fg)
        this.likesTxt.text = if (this.moment.likes > 0) this.moment.likes.toString() else ""
    }
}
