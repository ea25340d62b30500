package com.pelrolin.cerca.service

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de AEMET OpenData. Cada consulta son dos GET: la primera devuelve
 * `{estado, datos}` y `datos` es la URL con el JSON de verdad.
 * La clave es un ajuste: sin ella [hasKey] es false y se usa Open-Meteo.
 */
object AemetClient {

    /** API key de AEMET OpenData; ninguna por defecto. */
    @Volatile var apiKey: String? = null
    private const val BASE = "https://opendata.aemet.es/opendata/api"

    val hasKey: Boolean get() = !apiKey.isNullOrBlank()

    /** Predicción diaria de un municipio (código INE de 5 cifras): el array de `datos`. */
    fun forecastMunicipioDiaria(id: String): Result<JSONArray> = runCatching {
        val key = URLEncoder.encode(apiKey ?: error("Sin clave de AEMET"), "UTF-8")
        val meta = JSONObject(get("$BASE/prediccion/especifica/municipio/diaria/$id?api_key=$key"))
        val estado = meta.optInt("estado", 200)
        if (estado != 200) error("AEMET $estado: ${meta.optString("descripcion")}")
        JSONArray(get(meta.getString("datos")))
    }

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 15_000
        try {
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            // Los datos de AEMET vienen en Latin-1 salvo que la cabecera diga otra cosa.
            val charset = c.contentType?.substringAfter("charset=", "")?.trim()?.takeIf { it.isNotEmpty() }
                ?: "ISO-8859-1"
            return c.inputStream.bufferedReader(charset(charset)).use { it.readText() }
        } finally { c.disconnect() }
    }
}
