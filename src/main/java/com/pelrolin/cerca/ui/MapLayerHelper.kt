/*
 * Maps four layer keys to osmdroid tile sources, keeps the user's choice in the private
 * "cerca_prefs" store and offers a popup menu for changing it. Reads go through currentKey or
 * currentTileSource, and both first run a one-time copy of the key from the default preferences.
 * sourceFor then turns the key into a source, and any key it does not know gives MAPNIK.
 * showLayerMenu saves the pick with setLayer and passes the key to the caller, which must load the
 * new source itself. The ArcGIS sources override URL building because their tile path puts the row
 * before the column.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.preference.PreferenceManager
import com.pelrolin.cerca.R
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/**
 * Catálogo de capas base.
 */
object MapLayerHelper {

    /**
     * These are the values stored in prefs. A saved value that matches none of them is loaded as
     * MAPNIK and shown as LAYER_OSM in the menu.
     */
    const val LAYER_OSM          = "osm"
    const val LAYER_VOYAGER      = "voyager"
    const val LAYER_ESRI_STREET  = "esri_street"
    const val LAYER_SAT          = "sat"

    /**
     * KEY_LAYER is also the name read from the default preferences during migration.
     */
    private const val PREFS     = "cerca_prefs"
    private const val KEY_LAYER = "map_layer"

    // Las teselas de ArcGIS usan el orden zoom/y/x en la URL.
    private val ESRI_WORLD_IMAGERY: OnlineTileSourceBase = object : XYTileSource(
        "Esri World Imagery",
        0,
        23,
        256,
        "",
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
        "© Esri, Maxar, Earthstar Geographics"
    ) {
        // For zoom 3, x 5 and y 2 this gives baseUrl + "3/2/5". The empty extension means no
        // suffix is added.
        override fun getTileURLString(pMapTileIndex: Long): String =
            baseUrl +
            MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" +
            MapTileIndex.getX(pMapTileIndex)
    }
    /**
     * Uses the same zoom/y/x path as the imagery source, but stops at zoom 19 instead of 23.
     */
    private val ESRI_WORLD_STREET: OnlineTileSourceBase = object : XYTileSource(
        "Esri World Street Map",
        0,
        19,
        256,
        "",
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/"),
        "© Esri, HERE, Garmin, OpenStreetMap contributors"
    ) {
        override fun getTileURLString(pMapTileIndex: Long): String =
            baseUrl +
            MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" +
            MapTileIndex.getX(pMapTileIndex)
    }

    /**
     * Capas de referencia (fronteras, topónimos, vías de transporte) para
     * superponer sobre una capa base.
     */
    val ESRI_REFERENCE_PLACES: OnlineTileSourceBase = object : org.osmdroid.tileprovider.tilesource.XYTileSource(
        "Esri Boundaries and Places",
        0,
        19,
        256,
        "",
        arrayOf("https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/"),
        "© Esri"
    ) {
        // Builds the same zoom/y/x path, served from the services host. Unlike the base sources
        // above, these two sources are public.
        override fun getTileURLString(pMapTileIndex: Long): String =
            baseUrl +
            MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" +
            MapTileIndex.getX(pMapTileIndex)
    }
    val ESRI_REFERENCE_STREETS: OnlineTileSourceBase = object : org.osmdroid.tileprovider.tilesource.XYTileSource(
        "Esri Transportation",
        0,
        19,
        256,
        "",
        arrayOf("https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Transportation/MapServer/tile/"),
        "© Esri, HERE"
    ) {
        override fun getTileURLString(pMapTileIndex: Long): String =
            baseUrl +
            MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" +
            MapTileIndex.getX(pMapTileIndex)
    }

    /**
     * No override here, so osmdroid's default URL of zoom/x/y plus ".png" is appended to one of
     * the three mirrors.
     */
    private val CYCLE_OSM: OnlineTileSourceBase = XYTileSource(
        "Cycle OSM",
        0,
        20,
        256,
        ".png",
        arrayOf(
            "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/",
            "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/",
            "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/"
        ),
        "© OpenStreetMap contributors · CyclOSM"
    )
    /**
     * sourceFor returns this source for LAYER_VOYAGER. It uses the same zoom/x/y.png layout, up to
     * zoom 19.
     */
    private val OSM_HOT: OnlineTileSourceBase = XYTileSource(
        "OSM Humanitario",
        0,
        19,
        256,
        ".png",
        arrayOf(
            "https://a.tile.openstreetmap.fr/hot/",
            "https://b.tile.openstreetmap.fr/hot/",
            "https://c.tile.openstreetmap.fr/hot/"
        ),
        "© OpenStreetMap contributors · Humanitarian OSM Team"
    )

    /**
     * Devuelve la fuente configurada en prefs, migrando antes el valor heredado
     * de PreferenceManager si hace falta.
     * Siempre devuelve un ITileSource válido.
     */
    fun currentTileSource(context: Context): ITileSource {
        // currentKey runs the migration again. After the first call the flag makes it return at
        // once.
        migrateFromLegacyPrefs(context)
        return sourceFor(currentKey(context))
    }

    /** Devuelve la clave de layer almacenada en prefs (por defecto LAYER_OSM). */
    fun currentKey(context: Context): String {
        migrateFromLegacyPrefs(context)
        // The elvis only covers a null return. The value is not checked against the keys here, so
        // sourceFor's else branch takes any unknown value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAYER, LAYER_OSM) ?: LAYER_OSM
    }

    /**
     * Migración única: el layer se guardaba antes con PreferenceManager
     * (preferencias por defecto de la app) y ahora va en SharedPreferences
     * propias ("cerca_prefs"). Copiamos el valor antiguo si existe y aún no
     * hay uno nuevo.
     */
    private fun migrateFromLegacyPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the flag is set, this returns at once. The legacy value is copied at most once,
        // even if it changes later.
        if (prefs.getBoolean("layer_migrated_v036", false)) return
        val old = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_LAYER, null)
        // The flag is written even when there is no legacy value, so a fresh install also skips
        // all later checks.
        val edit = prefs.edit().putBoolean("layer_migrated_v036", true)
        // A value already in the new store wins. For example, legacy "sat" with "osm" already
        // saved keeps "osm".
        if (old != null && !prefs.contains(KEY_LAYER)) edit.putString(KEY_LAYER, old)
        // apply() writes to disk later, but the in-memory prefs change at once, so the read that
        // follows in currentKey sees the copied value.
        edit.apply()
    }

    /** Persiste la nueva elección. */
    fun setLayer(context: Context, key: String) {
        // The key is stored without checking. An unknown value later loads as MAPNIK.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAYER, key).apply()
    }

    /** Devuelve la TileSource interactiva que corresponde a una clave. */
    fun sourceFor(key: String): ITileSource = when (key) {
        // Matching is exact and case-sensitive. For example, "SAT" falls through to MAPNIK.
        LAYER_ESRI_STREET -> ESRI_WORLD_STREET
        LAYER_SAT         -> ESRI_WORLD_IMAGERY
        LAYER_VOYAGER     -> OSM_HOT
        else              -> TileSourceFactory.MAPNIK
    }

    /** Muestra el menú de capas; al elegir una, la persiste e invoca onChanged. */
    fun showLayerMenu(context: Context, anchor: View, onChanged: (newKey: String) -> Unit) {
        val popup = PopupMenu(context, anchor)
        val items = listOf(
            LAYER_OSM          to "Callejero (OSM)",
            LAYER_VOYAGER      to "Estilo limpio",
            LAYER_ESRI_STREET  to "ArcGIS Callejero",
            LAYER_SAT          to context.getString(R.string.layer_satellite)
        )
        // Item ids are list indexes, and the click handler uses them to look the key back up. Ids
        // and list order must stay in step.
        items.forEachIndexed { i, (_, label) -> popup.menu.add(0, i, i, label) }
        // The group is exclusive, so at most one item shows as checked.
        popup.menu.setGroupCheckable(0, true, true)
        val currentRaw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAYER, LAYER_OSM)
        // A missing or unknown stored key falls back to LAYER_OSM, so exactly one item is checked.
        val current = currentRaw.takeIf { items.any { (k, _) -> k == it } } ?: LAYER_OSM
        items.forEachIndexed { i, (key, _) -> popup.menu.getItem(i).isChecked = (key == current) }
        popup.setOnMenuItemClickListener { mi ->
            val chosen = items[mi.itemId].first
            // The key is saved before the callback runs, so a handler that calls currentTileSource
            // already sees the new key.
            setLayer(context, chosen)
            onChanged(chosen)
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }

}
