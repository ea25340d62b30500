package com.pelrolin.cerca.ui

import com.pelrolin.cerca.service.RainRadar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Bucle de animación: primero barre rápido todos los frames, luego los
 * recorre en bucle, deteniéndose más en el frame "ahora" y al cerrar cada
 * vuelta.
 */
suspend fun CoroutineScope.runRainAnimation(fragment: CircleMapFragment, frames: List<RainRadar.Frame>, nowIdx: Int) {
    // Quick sweep at 120 ms per frame; cancellation ends it before the loop starts.
    for (i in frames.indices) { if (!isActive) return; fragment.applyRainFrame(i); delay(120) }
    var idx = 0
    while (isActive) {
        fragment.applyRainFrame(idx)
        // The "now" frame takes priority even if it is also the last; the last frame's 1.2 s marks
        // the end of each lap.
        val dwell = when { idx == nowIdx -> 5000L; idx + 1 == frames.size -> 1200L; else -> 500L }
        delay(dwell); idx = (idx + 1) % frames.size
    }
}
