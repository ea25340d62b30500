/*
 * Save button listener for the refuel dialog that passes every captured input, the refuel or null,
 * the selection holder, text, dialog, onSaved and the clicked view to
 * CocheServicesUi.handleSaveRefuel.
 */
package com.pelrolin.cerca.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.jvm.internal.Ref

private class CocheServicesUiSaveClickListener(
    val input0: TextInputEditText,
    val input1: TextInputEditText,
    val input2: TextInputEditText,
    val input3: TextInputEditText,
    val activity: AppCompatActivity,
    val refuel: CocheStore.Refuel?,
    val vehicle: CocheStore.Vehicle,
    val selected: Ref.ObjectRef<*>,
    val input4: TextInputEditText,
    val text: String,
    val dialog: AlertDialog,
    val onSaved: () -> Unit
) : View.OnClickListener {

    /**
     * The Ref itself is passed, not its element, so the handler reads the selection as it is at
     * click time.
     */
    override fun onClick(view: View) {
        CocheServicesUi.handleSaveRefuel(
            input0,
            input1,
            input2,
            input3,
            activity,
            refuel,
            vehicle,
            selected,
            input4,
            text,
            dialog,
            onSaved,
            view,
        )
    }
}
