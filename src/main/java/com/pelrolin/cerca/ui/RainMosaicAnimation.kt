package com.pelrolin.cerca.ui

import android.os.SystemClock
import com.pelrolin.cerca.service.RainRadar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Animación sobre el mosaico de radar: descarga todas las capas y luego
 * recorre los frames en bucle con un fundido entre cada uno y el siguiente.
 */
suspend fun CoroutineScope.runRainMosaicAnimation(
    fragment: CircleMapFragment,
    overlay: RadarMosaicOverlay,
    nowIdx: Int,
    frames: List<RainRadar.Frame>
) {
    // The label updates only while k < n, so the final count is never shown.
    overlay.bajarTodas { k, n -> if (k < n) fragment.rainOffsetLabel.text = "cargando $k/$n" }
    // Arranca siempre desde el primer frame.
    if (!overlay.prepara(0)) return
    var idx = 0
    while (isActive) {
        overlay.mostrar(idx); fragment.map.invalidate(); fragment.setRainIndexUi(idx)
        delay(if (idx == nowIdx) 2500L else 300L)
        val prox = (idx + 1) % frames.size
        // Si el siguiente frame no está listo, se reintenta desde el actual.
        if (!overlay.prepara(prox)) { delay(1000); continue }
        // Fundido entre el frame actual y el siguiente.
        val dur = if (prox == 0) 450f else 650f
        val t0 = SystemClock.uptimeMillis()
        while (isActive) {
            // Blend fraction comes from elapsed time, e.g. 325 ms into a 650 ms fade gives 0.5, so
            // delay jitter doesn't stretch the fade.
            val a = ((SystemClock.uptimeMillis() - t0) / dur)
            if (a >= 1f) break
            overlay.mostrar(idx, prox, a); fragment.map.invalidate()
            // About 60 updates per second.
            delay(16)
        }
        idx = prox
    }
}
