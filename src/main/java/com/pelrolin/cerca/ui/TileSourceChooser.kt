/*
 * Switches the map's tile source to the chosen layer name, then redraws.
 */
package com.pelrolin.cerca.ui

private class TileSourceChooser(private val activity: MapActivity) : (String) -> Unit {
    override fun invoke(chosen: String) {
        activity.map.setTileSource(MapLayerHelper.sourceFor(chosen))
        activity.map.invalidate()
    }
}
