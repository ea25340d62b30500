package com.pelrolin.cerca.service

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Capa opcional de tráfico.
 *
 * TomTom Traffic como overlay sobre el mapa base: teselas
 * rasterizadas de flujo que se pintan ENCIMA del mapa.
 */
object TomTomTraffic {

    /** API key de TomTom: un ajuste, ninguna por defecto (sin ella no hay capa de tráfico). */
    @Volatile var apiKey: String? = null

    val hasKey: Boolean get() = !apiKey.isNullOrBlank()

    /**
     * The wire value goes into both the tile URL and the source name. filterGreen appends
     * "_nogreen" to the name, so filtered and unfiltered variants never share one.
     */
    enum class Style(val wire: String, val label: String, val filterGreen: Boolean) {
        DELAY("relative-delay", "🟡🔴 Con retraso", true),
        MAJOR("reduced-sensitivity", "🔴 Solo lo grave", true)
    }

    /**
     * Fuente de teselas de flujo de TomTom para OSMDroid.
     */
    class TileSource(private val style: Style) : OnlineTileSourceBase(
        "TomTomTraffic_" + style.wire + (if (style.filterGreen) "_nogreen" else ""),
        0, 18, 256, ".png", arrayOf(""), "© TomTom Traffic"
    ) {
        /**
         * Zoom, x and y are unpacked from the OSMDroid tile index. The source declares zoom 0 to
         * 18 and 256-pixel PNG tiles.
         */
        override fun getTileURLString(pMapTileIndex: Long): String {
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            return "https://api.tomtom.com/traffic/map/4/tile/flow/" +
                "${style.wire}/$z/$x/$y.png?key=$apiKey"
        }

        // Con filterGreen activo, cada tesela cargada pasa por el filtro de verdes.
        @Throws(BitmapTileSourceBase.LowMemoryException::class)
        override fun getDrawable(aTileInputStream: java.io.InputStream): android.graphics.drawable.Drawable? {
            val d = super.getDrawable(aTileInputStream)
            return if (style.filterGreen) filterGreen(d) else d
        }

        /**
         * Tiles read from a file pass through the same filter as streamed ones.
         */
        @Throws(BitmapTileSourceBase.LowMemoryException::class)
        override fun getDrawable(aFilePath: String): android.graphics.drawable.Drawable? {
            val d = super.getDrawable(aFilePath)
            return if (style.filterGreen) filterGreen(d) else d
        }

        /**
         * Vuelve transparentes los píxeles verdes y deja amarillos y
         * rojos intactos.
         */
        private fun filterGreen(input: android.graphics.drawable.Drawable?): android.graphics.drawable.Drawable? {
            if (input !is android.graphics.drawable.BitmapDrawable) return input
            val src = input.bitmap ?: return input
            // Edits go into a mutable ARGB_8888 copy. If copying fails, the tile is shown
            // unfiltered.
            val out = src.copy(android.graphics.Bitmap.Config.ARGB_8888, true) ?: return input
            val w = out.width
            val h = out.height
            val px = IntArray(w * h)
            out.getPixels(px, 0, w, 0, 0, w, h)
            for (i in px.indices) {
                val c = px[i]
                // Fully transparent pixels are skipped. For example, (60,180,60) is cleared, while
                // yellow (230,200,0) and red (220,40,40) are kept.
                if (android.graphics.Color.alpha(c) == 0) continue
                val r = android.graphics.Color.red(c)
                val g = android.graphics.Color.green(c)
                val b = android.graphics.Color.blue(c)
                // Píxel claramente más verde que rojo o azul → nivel verde.
                if (g > 130 && g > r + 30 && g > b + 30 && r < 200) px[i] = 0
            }
            out.setPixels(px, 0, w, 0, 0, w, h)
            return android.graphics.drawable.BitmapDrawable(android.content.res.Resources.getSystem(), out)
        }
    }
}
