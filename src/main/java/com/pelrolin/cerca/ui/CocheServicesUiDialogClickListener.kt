/*
 * Dialog button listener that forwards every captured input, label, switch and holder, plus the
 * clicked dialog and button index, to CocheServicesUi.handleServiceDialogClick, which does all the
 * work.
 */
package com.pelrolin.cerca.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.jvm.internal.Ref

/**
 * checked and flag are shared mutable holders, so the handler sees their values when the button is
 * pressed, not when this listener was built.
 */
private class CocheServicesUiDialogClickListener(
    val list0: List<*>,
    val activity: AppCompatActivity,
    val list1: List<*>,
    val input0: TextInputEditText,
    val checked: BooleanArray,
    val vehicle: CocheStore.Vehicle,
    val service: CocheStore.Service?,
    val input1: TextInputEditText,
    val input2: TextInputEditText,
    val input3: TextInputEditText,
    val switch: SwitchMaterial,
    val label0: TextView,
    val label1: TextView,
    val input4: TextInputEditText,
    val flag: Ref.BooleanRef,
    val input5: TextInputEditText,
    val input6: TextInputEditText
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The argument order must match handleServiceDialogClick's parameters; many are the same
        // view type, so swapping two would still compile.
        CocheServicesUi.handleServiceDialogClick(
            list0,
            activity,
            list1,
            input0,
            checked,
            vehicle,
            service,
            input1,
            input2,
            input3,
            switch,
            label0,
            label1,
            input4,
            flag,
            input5,
            input6,
            dialog,
            which,
        )
    }
}
