/*
 * Fetches a moment's comments and rebuilds the given list with one row per comment, then scrolls
 * to the bottom. Long-pressing a deletable row asks for confirmation and passes the work to
 * deleteComment.
 */
package com.pelrolin.cerca.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.family.Moments
import kotlinx.coroutines.launch

/** Trae y pinta los comentarios de [m] en [items]. */
internal suspend fun MomentsActivity.fetchAndDrawComments(
    m: Moments.Moment, items: LinearLayout, sc: ScrollView, onChange: () -> Unit
) {
    // If the fetch fails, it returns before clearing, so the old rows stay on screen.
    val cs = Moments.comments(m).getOrNull() ?: return
    items.removeAllViews()
    if (cs.isEmpty()) items.addView(CalmaTheme.text(this, "Nadie ha comentado todavía.",
        14f, CalmaTheme.mutedFg))
    for (c in cs) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(8).toInt(), 0, dp(8).toInt()) }
        row.addView(CalmaTheme.avatar(this, c.senderName,
            CalmaTheme.colorForDevice(this, c.senderDeviceId), 32),
            LinearLayout.LayoutParams(dp(32).toInt(), dp(32).toInt()).apply { rightMargin = dp(10).toInt() })
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Only the first word of the sender's name is shown, so "Ana María López" becomes "Ana".
        col.addView(CalmaTheme.text(this, "${c.senderName.split(" ").first()} · ${ago(c.createdMs)}",
            12.5f, CalmaTheme.mutedFg, 700))
        col.addView(CalmaTheme.text(this, c.text, 15.5f, CalmaTheme.fg, 500).apply { setLineSpacing(0f, 1.15f) })
        // A width of 0 with weight 1 makes the column fill the space beside the avatar, and -2 is
        // wrap_content.
        row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        // Deletion is offered on the user's own comments and on every comment under the user's own
        // moment.
        if (c.mine || m.mine) row.setOnLongClickListener {
            AlertDialog.Builder(this).setMessage("¿Borrar este comentario?")
                .setPositiveButton("Borrar") { _, _ -> lifecycleScope.launch {
                    deleteComment(this@fetchAndDrawComments, m, c, items, sc, onChange) } }
                .setNegativeButton("Cancelar", null).show(); true
        }
        items.addView(row)
    }
    // This is posted so the scroll runs after the new rows are laid out.
    sc.post { sc.fullScroll(ScrollView.FOCUS_DOWN) }
}
