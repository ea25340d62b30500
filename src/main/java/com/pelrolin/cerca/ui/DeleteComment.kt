/*
 * Removes a comment through Moments.deleteComment. Only when that returns true does it lower the
 * local count, run onChange to repaint, and reload the comment list. A false result changes
 * nothing.
 */
package com.pelrolin.cerca.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import com.pelrolin.cerca.family.Moments

suspend fun deleteComment(activity: MomentsActivity, moment: Moments.Moment, comment: Moments.Comment, items: LinearLayout, sc: ScrollView, onChange: () -> Unit) {
    val canBorrar = com.pelrolin.cerca.family.Moments.deleteComment(moment, comment)
    if (canBorrar) {
        moment.comments--
        onChange()
        activity.loadComments(moment, items, sc, onChange)
    }
}
