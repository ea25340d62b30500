/*
 * Callback that runs onChanged and then reopens the services manager with the same circle, vehicle
 * and onChanged.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AppCompatActivity

private class CocheServicesUiReopenManager(
    val onChanged: () -> Unit,
    val activity: AppCompatActivity,
    val circleId: String,
    val vehicleId: String
) : () -> Unit {

    override fun invoke() {
        onChanged()
        CocheServicesUi.showManager(activity, circleId, vehicleId, onChanged)
    }
}
