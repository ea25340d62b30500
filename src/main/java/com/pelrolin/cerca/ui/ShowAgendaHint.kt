package com.pelrolin.cerca.ui

/**
 * Shows a toast telling the user how to give an agenda appointment an address or place.
 */
internal class ShowAgendaHint(private val activity: CarModeActivity) : () -> Unit {
    override fun invoke() = activity.toast(
        "Abre la cita en tu agenda y ponle la dirección o el nombre de un lugar de Cerca"
    )
}
