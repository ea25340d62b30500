package com.pelrolin.cerca.service

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Capa de lluvia: mosaico propio o, como respaldo, radar de RainViewer
 * (fotogramas pasados y de predicción "nowcast"). Sin API key para esta API
 * pública. El índice de RainViewer da el host de tiles y el `path` de cada
 * fotograma, por eso pedimos el índice en vez de fijarlos a mano.
 */
object RainRadar {

    data class Frame(
        val ts: Long,
        val path: String,
        val isNowcast: Boolean,
        val files: Map<String, String?> = emptyMap(), // modo mosaico: zona -> fichero (null si no hay)
    )

    data class Zona(val n: Double, val s: Double, val w: Double, val e: Double)

    /** TileSource de un fotograma:
     *  <host><path>/256/<z>/<x>/<y>/2/1_1.png */
    class TileSource(private val framePath: String) : OnlineTileSourceBase(
        "RainViewer_${framePath.hashCode()}", 1, 18, 256, ".png", arrayOf(""),
        "© RainViewer · Radares nacionales",
    ) {
        /**
         * The host is read on every request, so a refresh that changes it also changes tiles of
         * existing sources.
         */
        override fun getTileURLString(pMapTileIndex: Long): String {
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            return "$host$framePath/256/$z/$x/$y/2/1_1.png"
        }
    }

    @Volatile var frames: List<Frame> = emptyList()
    @Volatile var host: String = "https://tilecache.rainviewer.com"
    @Volatile var lastRefreshMs: Long = 0L

    /** Modo mosaico propio (imágenes por zona, sin tiles slippy).
     *  false = usar RainViewer. */
    @Volatile var mosaico: Boolean = false
    @Volatile var zonas: Map<String, Zona> = emptyMap()
    private val bytesCache = ConcurrentHashMap<String, ByteArray>()

    private const val INDEX_URL = "https://api.rainviewer.com/public/weather-maps.json"
    private const val PELROLIN = "https://mosaic.example/radar/"

    /** ¿Se debe (re)pedir la lista? — cada 10 min. */
    fun needsRefresh(): Boolean =
        frames.isEmpty() || System.currentTimeMillis() - lastRefreshMs > 10 * 60_000L

    /** Ventana de fotogramas del mosaico, en segundos (2 h). */
    private const val VENTANA_S = 2L * 3600L

    /** @return true si cargó una lista nueva de fotogramas. */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        // 1) Mosaico propio si está disponible…
        if (refreshPelrolin()) return@withContext true
        // 2) …o RainViewer como respaldo.
        val json = try {
            URL(INDEX_URL).openStream().bufferedReader().use { it.readText() }
        } catch (e: Exception) { return@withContext false }
        try {
            val o = JSONObject(json)
            // If the index has no host, the current host is kept.
            val newHost = o.optString("host", host)
            val radar = o.getJSONObject("radar")
            val list = ArrayList<Frame>()
            val past = radar.optJSONArray("past")
            if (past != null) for (i in 0 until past.length()) {
                val f = past.getJSONObject(i)
                list.add(Frame(f.optLong("time"), f.getString("path"), false))
            }
            val nowcast = radar.optJSONArray("nowcast")
            if (nowcast != null) for (i in 0 until nowcast.length()) {
                val f = nowcast.getJSONObject(i)
                list.add(Frame(f.optLong("time"), f.getString("path"), true))
            }
            // An empty index is a failure. Earlier frames, host and mode stay untouched.
            if (list.isEmpty()) return@withContext false
            // State is replaced only after the whole index parsed, so a parse error never leaves a
            // half-updated list.
            host = newHost
            // Frames from here on are RainViewer paths, not zone files.
            mosaico = false
            frames = list
            lastRefreshMs = System.currentTimeMillis()
            true
        } catch (e: Exception) { false }
    }

    /** Índice del último fotograma OBSERVADO (no predicción), para mostrar de
     *  entrada el pasado reciente y avanzar luego hacia la predicción. */
    fun getLatestPastIndex(): Int {
        val i = frames.indexOfLast { !it.isNowcast }
        // With no observed frames this falls back to the last frame. With an empty list it gives
        // -1.
        return if (i >= 0) i else frames.lastIndex
    }

    fun frameAt(index: Int): Frame? = frames.getOrNull(index)

    /** Bytes del fotograma-zona `file` desde el servidor del mosaico
     *  (con memoización). */
    suspend fun bytes(file: String): ByteArray? {
        // Only successful downloads are cached. A null result is retried on the next call.
        bytesCache[file]?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val c = URL(PELROLIN + file).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 20_000
                try {
                    // Any status other than 200 gives null, even other 2xx codes.
                    if (c.responseCode != 200) return@withContext null
                    c.inputStream.use { it.readBytes() }
                } finally { c.disconnect() }
            } catch (e: Exception) { null }
        }?.also { bytesCache[file] = it }
    }

    /** Carga el índice del mosaico propio (zonas + fotogramas-zona).
     *  Devuelve true si quedó activo con datos frescos. */
    private fun refreshPelrolin(): Boolean {
        return try {
            val j = org.json.JSONObject(
                URL(PELROLIN + "index.json").openStream().bufferedReader().use { it.readText() })
            val zs = j.getJSONObject("zonas")
            val zonasNew = LinkedHashMap<String, Zona>()
            for (k in zs.keys()) {
                val z = zs.getJSONObject(k)
                zonasNew[k] = Zona(
                    z.getDouble("n"), z.getDouble("s"), z.getDouble("w"), z.getDouble("e"))
            }
            val fr = j.getJSONArray("frames")
            val all = (0 until fr.length()).map { i ->
                val f = fr.getJSONObject(i)
                val t = f.getLong("t")
                val files = zonasNew.keys.associateWith { k ->
                    if (f.isNull(k)) null else f.optString(k).takeIf { it.isNotBlank() }
                }
                // Mosaic frames reuse the timestamp as their path and are never nowcast.
                Frame(t, t.toString(), false, files)
            }.sortedBy { it.ts }
            // Ventana de las últimas 2 h respecto al último fotograma.
            val ultimo = all.lastOrNull()?.ts ?: 0L
            // The window is measured from the newest frame, not from the clock. For example,
            // ultimo = 10000 keeps frames with ts >= 2800.
            val fr2 = all.filter { it.ts >= ultimo - VENTANA_S }
            // Timestamps are in seconds. The mosaic is rejected if no frame falls in the window or
            // if the newest frame is more than 40 min (2400 s) old. In either case refresh() falls
            // back to RainViewer.
            if (fr2.isEmpty() || System.currentTimeMillis() / 1000 - ultimo > 40 * 60) {
                false   // datos viejos: mejor caer a RainViewer
            } else {
                zonas = zonasNew
                frames = fr2
                mosaico = true
                lastRefreshMs = System.currentTimeMillis()
                true
            }
        } catch (e: Exception) { false }
    }
}
