/*
 * No-argument action for a DestinoProbable proposal: it records the confirmation and starts
 * navigation to the proposal's coordinates.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope

import com.pelrolin.cerca.assistant.DestinoProbable

import kotlinx.coroutines.launch

internal class ConfirmDestino(
    private val activity: CarModeActivity,
    private val propuesta: DestinoProbable.Propuesta,
    private val probable: DestinoProbable
) : () -> Unit {
    override fun invoke() {
        // Confirmation runs in a coroutine on the activity's lifecycle scope, so navigation starts
        // without waiting for it.
        activity.lifecycleScope.launch { probable.confirmar(activity, propuesta) }
        Navigator.go(activity, propuesta.lat, propuesta.lng)
    }
}
