/*
 * Turns a flight event, given as a map of strings, into an Android notification for either a
 * takeoff or a landing, and does nothing for any other event. place() turns an airport code into a
 * readable place name. It uses a city passed in by the caller first, then the curated NAMES table,
 * then a city read from the airports.json asset, which is parsed on first use and cached in a
 * volatile field. post() builds the title and body, creates the high-importance channel if it is
 * missing, and posts a notification whose tap opens FlightsActivity.
 */
package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.FlightsActivity
import java.io.BufferedReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Avisos al círculo con lenguaje descriptivo.
 *
 * Construimos aquí el mensaje de despegue o aterrizaje con ciudades en vez
 * de códigos.
 */
object FlightNotifier {

    /**
     * If the channel exists, it is reused; otherwise post() creates it before the first
     * notification is shown.
     */
    private const val CHANNEL = "cerca_vuelos_v1"

    // Mapa lazy de IATA → ciudad/nombre descriptivo. Ligero parse del asset
    // al primer uso y caché en memoria del proceso.
    @Volatile private var cities: Map<String, String>? = null
    /**
     * Any failure while reading or parsing returns an empty map. That empty map is cached like a
     * real result, so the asset is not read again for the rest of the process. Entries with a
     * blank code are skipped, and a code that appears twice keeps its last name.
     */
    private fun loadCities(ctx: Context): Map<String, String> = runCatching {
        val txt = ctx.assets.open("airports.json").bufferedReader().use(BufferedReader::readText)
        val a = JSONArray(txt)
        val out = HashMap<String, String>(a.length())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val iata = o.optString("iata")
            if (iata.isBlank()) continue
            val name = o.optString("city").ifBlank { o.optString("name") }
            out[iata] = name
        }
        out
    }.getOrDefault(emptyMap())

    private fun city(ctx: Context, iata: String): String {
        if (iata.isBlank()) return ""
        // Two threads calling this for the first time at once can each parse the asset; the field
        // keeps whichever result is written last.
        val m = cities ?: loadCities(ctx).also { cities = it }
        val i = iata.uppercase()
        // Mapeo corto curado; tiene prioridad sobre airports.json.
        NAMES[i]?.let { return it }
        // Fallback: usar la ciudad del dataset, recortando sufijos largos.
        val raw = m[i].orEmpty()
        // For example, "Gran Canaria Island (LPA)" becomes "Gran Canaria". A code the asset does
        // not know gives an empty string.
        return raw.substringBefore(" (").removeSuffix(" Island").trim()
    }

    /**
     * Keys are uppercase because city() uppercases the code before the lookup. Several codes can
     * share one city, such as the four for Londres.
     */
    private val NAMES = mapOf(
        // Canarias
        "ACE" to "Lanzarote", "FUE" to "Fuerteventura", "LPA" to "Gran Canaria",
        "TFN" to "Tenerife Norte", "TFS" to "Tenerife Sur", "SPC" to "La Palma",
        "VDE" to "El Hierro", "GMZ" to "La Gomera",
        // Baleares / Andalucía / Norte
        "MAH" to "Menorca", "IBZ" to "Ibiza", "PMI" to "Palma", "SVQ" to "Sevilla",
        "XRY" to "Jerez", "LCG" to "La Coruña", "SCQ" to "Santiago",
        "BIO" to "Bilbao", "EAS" to "San Sebastián",
        // Internacionales
        "LHR" to "Londres", "LGW" to "Londres", "STN" to "Londres", "LTN" to "Londres",
        "CDG" to "París", "ORY" to "París",
        "JFK" to "Nueva York", "EWR" to "Nueva York",
        "LIS" to "Lisboa", "OPO" to "Oporto",
        "FCO" to "Roma", "CIA" to "Roma",
        "MXP" to "Milán", "LIN" to "Milán", "BGY" to "Bérgamo",
        "MUC" to "Múnich", "FRA" to "Fráncfort", "BRU" to "Bruselas",
        "AMS" to "Ámsterdam", "GVA" to "Ginebra", "ZRH" to "Zúrich",
        "VIE" to "Viena", "PRG" to "Praga", "WAW" to "Varsovia",
        "ATH" to "Atenas", "IST" to "Estambul", "CPH" to "Copenhague",
        "ARN" to "Estocolmo", "DUB" to "Dublín", "EDI" to "Edimburgo"
    )

    private fun place(ctx: Context, iata: String, cityHint: String = ""): String {
        // Si llega una ciudad ya resuelta, se usa tal cual.
        val c = cityHint.ifBlank { city(ctx, iata) }
        // For example, "LHR" gives "Londres (LHR)", and a code with no name found gives the bare
        // code. A blank code with a city hint gives the hint alone.
        return if (c.isNotBlank()) (if (iata.isNotBlank()) "$c ($iata)" else c) else iata
    }

    fun post(ctx: Context, data: Map<String, String>) {
        val event = data["event"] ?: return
        val name = data["name"].orEmpty().ifBlank { "Alguien del círculo" }
        val from = data["from"].orEmpty()
        val to = data["to"].orEmpty()
        val flight = data["callsign"].orEmpty()
        // Timestamps are epoch seconds, so they are scaled to milliseconds. The formatter uses the
        // device's default time zone.
        val hhmm = { s: Long ->
            SimpleDateFormat("HH:mm", Locale("es", "ES")).format(Date(s * 1000))
        }

        val title: String
        val body: String
        when (event) {
            "takeoff" -> {
                val eta = data["eta"]?.toLongOrNull()
                title = "$name ha despegado"
                val sb = StringBuilder()
                if (from.isNotBlank()) sb.append("Desde ").append(place(ctx, from))
                if (to.isNotBlank()) {
                    // The capital letter depends on whether an origin came first, giving either
                    // "Desde X hacia Y" or "Hacia Y".
                    if (sb.isNotEmpty()) sb.append(" hacia ") else sb.append("Hacia ")
                    sb.append(place(ctx, to))
                }
                // A zero or non-numeric eta is left out. A full example: "Desde Tenerife Sur (TFS)
                // hacia Londres (LGW). Llega hacia las 14:30 · vuelo IB123."
                if (eta != null && eta > 0) sb.append(". Llega hacia las ").append(hhmm(eta))
                if (flight.isNotBlank()) sb.append(if (sb.isEmpty()) "Vuelo " else " · vuelo ").append(flight)
                sb.append(".")
                body = sb.toString()
            }
            "landed" -> {
                title = "El avión de $name ha aterrizado"
                // to_city, when present, replaces the lookup. With no code and no hint, the body
                // falls back to "Ya está en tierra."
                val dest = place(ctx, to, data["to_city"] ?: "")
                val t = data["ts"]?.toLongOrNull()
                body = buildString {
                    append(if (dest.isNotBlank()) "Ha aterrizado en $dest" else "Ya está en tierra")
                    if (t != null) append(" a las ").append(hhmm(t))
                    append(".")
                }
            }
            else -> return
        }

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Vuelos del círculo", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so every notification shares
        // this one PendingIntent.
        val pi = PendingIntent.getActivity(
            ctx, 81000,
            Intent(ctx, FlightsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_flight)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The hash remainder lies between -999 and 999, so the id falls between 80001 and 80999. A
        // second event with the same hex, or the same name when hex is absent, replaces the
        // earlier notice, and keys whose hashes collide do the same.
        nm.notify(81000 + ((data["hex"] ?: name).hashCode() % 1000), n)
    }
}
