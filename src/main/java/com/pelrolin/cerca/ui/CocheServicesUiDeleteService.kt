/*
 * Callback that removes a service and then its invoices, closes the dialog held in the Ref,
 * notifies onChanged and reopens the manager for the same circle and vehicle.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.jvm.internal.Ref

private class CocheServicesUiDeleteService(
    val activity: AppCompatActivity,
    val circleId: String,
    val service: CocheStore.Service,
    val dialog: Ref.ObjectRef<AlertDialog?>,
    val onChanged: () -> Unit,
    val vehicleId: String
) : () -> Unit {

    override fun invoke() {
        CocheStore.deleteService(activity, circleId, service.id)
        CocheServicesUi.deleteInvoices(activity, service)
        // The Ref is read at call time; a null element skips dismiss.
        dialog.element?.dismiss()
        onChanged()
        CocheServicesUi.showManager(activity, circleId, vehicleId, onChanged)
    }
}
