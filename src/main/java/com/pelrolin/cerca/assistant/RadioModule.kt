package com.pelrolin.cerca.assistant

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Slash /radio — radio en vivo.
 *
 * Busca en radio-browser.info, sin API key. Consulta primero por nombre
 * y, si faltan resultados, por género, y devuelve las mejores 5 con el
 * link de transmisión.
 */
object RadioModule : SlashCommandModule {
    override val trigger = "radio"
    override val icon = "🎵"
    override val summary = "Buscar emisoras de radio"
    override val usage = "/radio <género, emisora, país…>"

    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        val q = args.trim()
        if (q.isEmpty()) {
            return CommandResult.Text(
                "🎵 Radio Bot\n\n" +
                "Escribe qué quieres oír. Ejemplos:\n" +
                "  /radio jazz\n" +
                "  /radio Cadena SER\n" +
                "  /radio rock 80s\n" +
                "  /radio flamenco\n" +
                "  /radio noticias"
            )
        }
        return withContext(Dispatchers.IO) {
            try {
                val stations = search(q)
                if (stations.isEmpty()) {
                    CommandResult.Text("😕 No encontré emisoras para \"$q\". Prueba con otra palabra.")
                } else {
                    CommandResult.Text(format(q, stations))
                }
            } catch (e: Exception) {
                // A null exception message falls back to a generic word.
                CommandResult.Error("No pude buscar: ${e.message ?: "error"}")
            }
        }
    }

    data class Station(
        val name: String,
        val country: String,
        val bitrate: Int,
        val codec: String,
        val url: String,
    )

    /** Busca hasta [limit] emisoras por nombre y, si faltan, por género.
     *  Los fallos de red dan una lista vacía o parcial. */
    suspend fun findStations(query: String, limit: Int = 8): List<Station> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Station>()
        /**
         * Keyed by stream URL, so a station found by both name and genre appears once, at its
         * name-pass position.
         */
        val seen = LinkedHashSet<String>()
        // Dos intentos tolerantes a fallo; un error solo deja la pasada vacía.
        runCatching { addResults(fetch("name", query), out, seen) }
        /**
         * The genre pass only runs when the name pass gave fewer than limit stations; each pass
         * returns at most 10.
         */
        if (out.size < limit) runCatching { addResults(fetch("tag", query), out, seen) }
        out.take(limit)
    }

    /** Búsqueda para el slash /radio. */
    fun search(query: String): List<Station> {
        // Dos pasadas (nombre, género), unidas sin duplicados, top 5.
        val out = mutableListOf<Station>()
        val seen = LinkedHashSet<String>()
        // Unlike findStations, network and JSON errors here propagate, and run turns them into an
        // error result.
        addResults(fetch("name", query), out, seen)
        if (out.size < LIMIT) {
            addResults(fetch("tag", query), out, seen)
        }
        // The name pass alone can return 10 stations, so this cap still matters when the genre
        // pass is skipped.
        return out.take(LIMIT)
    }

    /** Añade a [out] las emisoras con URL no vacía que aún no estén en [seen]. */
    fun addResults(items: List<Station>, out: MutableList<Station>, seen: MutableSet<String>) {
        for (s in items) {
            if (s.url.isNotBlank() && s.url !in seen) {
                seen.add(s.url)
                out.add(s)
            }
        }
    }

    fun fetch(param: String, query: String): List<Station> {
        val params = "$param=${URLEncoder.encode(query, "UTF-8")}" +
            "&limit=10&hidebroken=true&order=clickcount&reverse=true"
        val conn = URL("$API?$params").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "CercaRadioModule/1.0")
        try {
            // A non-200 response counts as no results, so run shows the "not found" message rather
            // than an error.
            if (conn.responseCode != 200) return emptyList()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(body)
            val out = mutableListOf<Station>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // url_resolved = la URL directa ya resuelta (redirects
                // saltados). Si está vacía, se usa la url original.
                val u = o.optString("url_resolved").ifBlank { o.optString("url") }
                // Entries with neither a resolved nor an original URL are dropped, since there
                // would be nothing to play.
                if (u.isBlank()) continue
                out.add(
                    Station(
                        name = o.optString("name").trim().ifBlank { "?" },
                        country = o.optString("country").trim(),
                        bitrate = o.optInt("bitrate"),
                        codec = o.optString("codec").uppercase(),
                        url = u,
                    )
                )
            }
            return out
        } finally {
            // Runs on every exit, including the early non-200 return and parse failures.
            conn.disconnect()
        }
    }

    fun format(query: String, stations: List<Station>): String {
        val sb = StringBuilder()
        sb.append("🎵 Top ${stations.size} para \"$query\":\n\n")
        stations.forEachIndexed { i, s ->
            sb.append("${i + 1}. ${s.name}\n")
            // Línea de meta: país · bitrate · codec (solo lo que exista).
            val meta = buildList {
                if (s.country.isNotBlank()) add("${flagOf(s.country)} ${s.country}")
                // optInt yields 0 when bitrate is missing, so an unknown bitrate is left out of
                // the meta line.
                if (s.bitrate > 0) add("${s.bitrate} kbps")
                if (s.codec.isNotBlank()) add(s.codec)
            }.joinToString(" · ")
            // When country, bitrate and codec are all empty, the meta line is omitted entirely.
            if (meta.isNotBlank()) sb.append("   $meta\n")
            sb.append("   ▶ ${s.url}\n\n")
        }
        sb.append("Toca el link para abrirlo con tu reproductor.")
        return sb.toString()
    }

    /** Bandera aproximada por nombre de país (para legibilidad rápida). */
    private fun flagOf(country: String): String = when (country) {
        "Mexico" -> "🇲🇽"
        "Spain" -> "🇪🇸"
        "Argentina" -> "🇦🇷"
        "Portugal" -> "🇵🇹"
        "United States Of America", "The United States Of America" -> "🇺🇸"
        "France" -> "🇫🇷"
        "Italy" -> "🇮🇹"
        "Germany" -> "🇩🇪"
        "United Kingdom" -> "🇬🇧"
        "The Netherlands" -> "🇳🇱"
        "Belgium" -> "🇧🇪"
        "Switzerland" -> "🇨🇭"
        "Austria" -> "🇦🇹"
        else -> "🌍"
    }

    private const val API = "https://de2.api.radio-browser.info/json/stations/search"
    private const val LIMIT = 5
}
