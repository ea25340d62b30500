package com.pelrolin.cerca.ui

/** Cambio de capa de mapa desde el diálogo de motor: aplica tile source, zoom máximo, etiquetas, luz y visibilidad por zoom. */
internal class MapLayerChangeListener(private val fragment: CircleMapFragment) : (String) -> Unit {
    override fun invoke(chosen: String) {
        val src = MapLayerHelper.sourceFor(chosen)
        fragment.map.setTileSource(src)
        fragment.map.maxZoomLevel = src.maximumZoomLevel.toDouble()
        // Pulls the current zoom down when it exceeds the new source's maximum, e.g. 19 becomes
        // 17.
        if (fragment.map.zoomLevelDouble > src.maximumZoomLevel) fragment.map.controller.setZoom(src.maximumZoomLevel.toDouble())
        fragment.applySatelliteLabelOverlays(chosen)
        fragment.applyLight()
        fragment.applyZoomVisibility()
        // Redraws once, after the tile, label, light and visibility changes.
        fragment.map.invalidate()
    }
}
