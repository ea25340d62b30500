/*
 * Handles a picked time slot for a new rule: it goes straight to choosing a destination when the
 * origin is already known, and otherwise asks for the origin in a list dialog.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AlertDialog

/** ¿Desde dónde se sale? ("*" o "t:tipo" o "p:lugar"). */
internal class NuevaReglaFranja(
    private val despues: String?,
    private val activity: DestinosActivity,
    private val dias: String,
) : (String) -> Unit {
    override fun invoke(franja: String) {
        if (despues != null) {
            activity.elegirDestino(despues, dias, franja)
        } else {
            // Solo los tipos que tienen al menos dos lugares
            val tipos = activity.iconos.values.filterNotNull()
                .groupingBy { it }.eachCount()
                .filter { it.value >= 2 }
                .keys.toList()
            // For example, icon types bar, bar, gym yield only "t:bar".
            val opciones = listOf("*") + tipos.map { "t:$it" } +
                activity.mios.mapNotNull { it.placeId }.map { "p:$it" }
            AlertDialog.Builder(activity)
                .setTitle("¿Desde dónde?")
                .setItems(opciones.map {
                    // Labels keep the order of opciones, so the tapped index w maps back to its
                    // key.
                    if (it == "*") "Salga de donde salga" else "Después de ${activity.nombreDe(it)}"
                }.toTypedArray()) { _, w ->
                    activity.elegirDestino(opciones[w], dias, franja)
                }
                .show()
        }
    }
}
