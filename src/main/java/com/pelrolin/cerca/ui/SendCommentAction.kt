/*
 * Sends the typed comment. The trimmed text is posted through Moments.addComment in the activity's
 * lifecycle scope. Success bumps the count, runs onChange and reloads the comments, and failure
 * shows a toast.
 */
package com.pelrolin.cerca.ui

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.family.Moments
import kotlinx.coroutines.launch

class SendCommentAction(private val input: EditText, private val activity: MomentsActivity, private val moment: Moments.Moment, private val onChange: () -> Unit, private val items: LinearLayout, private val sc: ScrollView) : Function0<Unit> {
    override fun invoke() {
        val txt = this.input.text.toString().trim()
        // Blank or whitespace-only input sends nothing.
        if (txt.length > 0) {
            // The field is cleared right away, before the send result is known.
            this.input.setText("")
            this.activity.lifecycleScope.launch {
                if (Moments.addComment(moment, txt)) {
                    moment.comments++
                    onChange()
                    activity.loadComments(moment, items, sc, onChange)
                } else {
                    Toast.makeText(activity, "No se ha podido enviar", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
