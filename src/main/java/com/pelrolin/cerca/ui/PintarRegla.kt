package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.DestinoProbable

// Si es origen guarda la regla directamente; si no, pasa a nuevaRegla.
internal class PintarRegla(
    private val origen: Boolean,
    private val activity: DestinosActivity,
    private val c: DestinoProbable.Cadena
) : () -> Unit {
    override fun invoke() {
        if (origen) {
            // The same "p:" key goes to nuevaRegla in the other branch.
            DestinoProbable.addRegla(activity, DestinoProbable.Regla("p:${c.placeId}", "origen"))
            activity.toast("Regla guardada")
            // Repaint so the saved rule shows.
            activity.pintar()
        } else {
            activity.nuevaRegla("p:${c.placeId}")
        }
    }
}
