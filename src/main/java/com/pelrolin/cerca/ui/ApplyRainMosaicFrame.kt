package com.pelrolin.cerca.ui

/**
 * Aplica un fotograma del mosaico al overlay si sigue siendo el seleccionado.
 */
internal suspend fun applyRainMosaicFrame(
    mosaicOverlay: RadarMosaicOverlay,
    idx: Int,
    fragment: CircleMapFragment,
) {
    // Checks the selected index only after prepara finishes, because the selection may change
    // meanwhile; a stale frame is never shown.
    if (mosaicOverlay.prepara(idx) && fragment.rainFrameIndex == idx) {
        mosaicOverlay.mostrar(idx)
        fragment.map.invalidate()
    }
}
