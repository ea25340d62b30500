/*
 * Map tile layer that draws nothing while the zoom lies outside a configured range.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Canvas

import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.util.RectL
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.TilesOverlay

/**
 * Un TilesOverlay que no dibuja teselas fuera de un rango de zoom configurable.
 */
class SilentTilesOverlay(
    provider: MapTileProviderBase,
    context: Context,
    private val maxDrawZoom: Double = Double.POSITIVE_INFINITY,
    private val minDrawZoom: Double = Double.NEGATIVE_INFINITY,
) : TilesOverlay(provider, context) {
    override fun drawTiles(c: Canvas, projection: Projection, zoomLevel: Double, viewPort: RectL) {
        // Both bounds are inclusive, and the defaults allow every zoom. For example, with
        // maxDrawZoom 12, zoom 12.5 is skipped but zoom 12 still draws.
        if (zoomLevel > maxDrawZoom || zoomLevel < minDrawZoom) return
        super.drawTiles(c, projection, zoomLevel, viewPort)
    }
}
