package com.pelrolin.cerca.service

import android.content.Context
import org.json.JSONArray

/**
 * Índice de municipios de AEMET (assets/aemet_municipios.json) con coordenadas
 * del centroide, para localizar el municipio más cercano a una coordenada por
 * proximidad geométrica — sin llamar a ningún geocoder ni a la red.
 */
object AemetMunicipios {

    /** Un municipio del catálogo: código AEMET, coords y nombre. */
    data class Municipio(val id: String, val lat: Double, val lng: Double, val name: String)

    @Volatile private var cached: List<Municipio>? = null

    fun load(context: Context): List<Municipio> {
        // Fast path with no lock. Inside synchronized the value is checked again, so the asset is
        // read only once per process.
        cached?.let { return it }
        return synchronized(this) {
            cached ?: run {
                val text = context.applicationContext.assets.open("aemet_municipios.json")
                    .bufferedReader().use { it.readText() }
                val arr = JSONArray(text)
                val list = ArrayList<Municipio>(arr.length())
                for (i in 0 until arr.length()) {
                    // A malformed row throws JSONException, and the list is not cached.
                    val row = arr.getJSONArray(i)   // [id, lat, lng, name]
                    list.add(Municipio(row.getString(0), row.getDouble(1), row.getDouble(2), row.getString(3)))
                }
                cached = list
                list
            }
        }
    }

    /**
     * El municipio más cercano a (lat,lng) por distancia euclídea de los centroides.
     * `cos(lat)` corrige el encogimiento de la longitud hacia los polos.
     * No tiene en cuenta que haya frontera entre medias.
     */
    fun nearest(context: Context, lat: Double, lng: Double): Municipio? {
        val list = load(context)
        // An empty catalogue gives null, which makes AemetForecast.fetch fall back.
        if (list.isEmpty()) return null
        val cosLat = Math.cos(Math.toRadians(lat))
        var best: Municipio? = null
        var bestD = Double.MAX_VALUE
        for (m in list) {
            val dy = m.lat - lat
            val dx = (m.lng - lng) * cosLat
            // Squared distances are compared, because the square root does not change which one is
            // smallest.
            val d2 = dy * dy + dx * dx
            if (d2 < bestD) { bestD = d2; best = m }
        }
        return best
    }
}
