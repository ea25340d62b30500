/*
 * Callback that first notifies the caller of a change, then reopens the manager for the same
 * circle and vehicle.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AppCompatActivity

private class CocheServicesUiShowManager61(
    private val onChanged: () -> Unit,
    private val activity: AppCompatActivity,
    private val circleId: String,
    private val vehicleId: String,
) : () -> Unit {
    override fun invoke() {
        onChanged()
        CocheServicesUi.showManager(activity, circleId, vehicleId, onChanged)
    }
}
