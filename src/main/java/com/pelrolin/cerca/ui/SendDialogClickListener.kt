/*
 * Forwards a dialog click to the static MomentsActivity.onSendDialogClick together with the
 * dialog, text, item list, two inputs and two shared Ref holders captured at construction.
 */
package com.pelrolin.cerca.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SendDialogClickListener(private val dialog: AlertDialog, private val activity: MomentsActivity, private val text: String, private val items: List<*>, private val firstInput: EditText, private val secondInput: EditText, private val firstRef: Ref.ObjectRef<*>, private val secondRef: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        MomentsActivity.onSendDialogClick(dialog, activity, text, items, firstInput, secondInput, firstRef, secondRef, view)
    }
}
