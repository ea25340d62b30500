package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi

private suspend fun CircleMapActivity.loadCircles(api: CercaApi) {
    val r = api.listCircles(); if (r.isSuccess) { val circles = r.getOrThrow(); this.circles = circles; when (circles.size) {
        0 -> showEmpty("No est\u00e1s en ning\u00fan c\u00edrculo. Ve a Familia para crear o unirte.")
        // With a single circle there is nothing to choose, so the title click is cleared.
        1 -> { toolbar.setOnClickListener(null); selectCircle(circles[0].circleId, circles[0].name) }
        else -> {
            // Abre (y auto-selecciona) el ultimo circulo elegido si sigue vigente;
            // si no, el primero de la lista. Cambiar se hace desde el titulo (picker).
            val active = ActiveCircleStore.get(this@loadCircles)
            val preselected = circles.firstOrNull { it.circleId == active } ?: circles[0]
            toolbar.setOnClickListener { showCirclePicker(circles) }
            selectCircle(preselected.circleId, preselected.name)
        }
    } }
    // Runs only on failure; the error message is cut to 80 characters.
    r.exceptionOrNull()?.let { showEmpty("No se pudo cargar tus c\u00edrculos: ${it.message?.take(80)}") }
}
