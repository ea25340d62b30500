package com.pelrolin.cerca.ui

/** Aplica el estilo de mapa elegido y fuerza el redibujado de los tiles. */
private class CircleMapTileChooser(private val activity: CircleMapActivity) : (String) -> Unit {
    /**
     * The new source is set before invalidate so the redraw uses the chosen style.
     */
    override fun invoke(chosen: String) { activity.map.setTileSource(MapLayerHelper.sourceFor(chosen)); activity.map.invalidate() }
}
