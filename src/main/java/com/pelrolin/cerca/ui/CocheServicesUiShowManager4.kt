/*
 * Shows an edit/delete menu for one refuel entry. Either path dismisses the manager dialog held in
 * the shared Ref, calls onChanged and reopens the manager, with delete gated behind a
 * confirmation.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.jvm.internal.Ref

private class CocheServicesUiShowManager4(
    private val activity: AppCompatActivity,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val circleId: String,
    private val vehicle: CocheStore.Vehicle,
    private val refuel: CocheStore.Refuel,
    private val onChanged: () -> Unit,
    private val vehicleId: String,
) : () -> Unit {
    override fun invoke() {
        // There are exactly two fixed options, so dispatch below uses the index alone. 0 edits,
        // and any other index deletes.
        val opts = arrayOf("✎ Editar", "\uD83D\uDDD1 Borrar")
        AlertDialog.Builder(activity)
            .setItems(opts) { _, w ->
                if (w == 0) {
                    // The manager closes before the editor opens. It is reopened only from the
                    // editor's callback.
                    dialog.element?.dismiss()
                    CocheServicesUi.showRefuelEditor(activity, circleId, vehicle, refuel) {
                        onChanged()
                        CocheServicesUi.showManager(
                            activity,
                            circleId,
                            vehicleId,
                            onChanged,
                        )
                    }
                } else {
                    // Nothing is deleted unless the confirmation callback runs. Cancelling leaves
                    // the manager dialog open.
                    CocheServicesUi.confirm(
                        activity,
                        "¿Borrar este repostaje?",
                    ) {
                        // The order is delete, dismiss, notify, reopen, so the reopened manager
                        // comes after the deletion.
                        CocheStore.deleteRefuel(activity, circleId, refuel.id)
                        dialog.element?.dismiss()
                        onChanged()
                        CocheServicesUi.showManager(
                            activity,
                            circleId,
                            vehicleId,
                            onChanged,
                        )
                    }
                }
            }
            .show()
    }
}
