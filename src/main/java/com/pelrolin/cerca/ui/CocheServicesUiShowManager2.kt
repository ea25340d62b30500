/*
 * Shows the action menu for one service: "Ver factura" (only when invoiceCount is above zero),
 * "Editar" and "Borrar". Edit and delete both close the manager dialog held in the shared Ref,
 * call onChanged and then reopen the manager through showManager. Delete does this only after the
 * user confirms.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.jvm.internal.Ref

private class CocheServicesUiShowManager2(
    private val activity: AppCompatActivity,
    private val invoiceCount: Int,
    private val service: CocheStore.Service,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val circleId: String,
    private val vehicle: CocheStore.Vehicle,
    private val onChanged: () -> Unit,
    private val vehicleId: String,
) : () -> Unit {
    override fun invoke() {
        // The invoice entry is optional, so positions shift. With invoiceCount 0 the list is
        // [Editar, Borrar] and index 0 means edit, which is why the handler matches on opts[w]
        // text instead of on the index.
        val opts =
            buildList {
                if (invoiceCount > 0) add("\uD83E\uDDFE Ver factura")
                add("✎ Editar")
                add("\uD83D\uDDD1 Borrar")
            }
        AlertDialog.Builder(activity)
            .setItems(opts.toTypedArray()) { _, w ->
                when (opts[w]) {
                    "\uD83E\uDDFE Ver factura" ->
                        CocheServicesUi.openInvoice(activity, service, 0)
                    "✎ Editar" -> {
                        // The Ref may still hold null, in which case nothing is dismissed. The
                        // editor opens either way.
                        dialog.element?.dismiss()
                        CocheServicesUi.showServiceEditor(
                            activity,
                            circleId,
                            vehicle,
                            service,
                        ) {
                            // This runs only when the editor fires its callback. Notifying first
                            // and then reopening rebuilds the manager after the change.
                            onChanged()
                            CocheServicesUi.showManager(
                                activity,
                                circleId,
                                vehicleId,
                                onChanged,
                            )
                        }
                    }
                    "\uD83D\uDDD1 Borrar" ->
                        CocheServicesUi.confirm(
                            activity,
                            "¿Borrar este servicio?",
                        ) {
                            // The store deletion comes before the dismiss, the notify and the
                            // reopen, so the new manager is opened only after the service is
                            // removed.
                            CocheStore.deleteService(activity, circleId, service.id)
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
