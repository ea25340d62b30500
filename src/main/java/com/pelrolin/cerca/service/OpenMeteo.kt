/*
 * Fetches a forecast for one coordinate from the Open-Meteo HTTP API and parses it into immutable
 * data classes: current conditions, up to 24 hourly slots starting at the current hour, and every
 * returned daily entry. It also maps WMO weather codes to Spanish labels and drawable ids for the
 * UI. fetch runs on the IO dispatcher and first checks a process-wide map keyed by rounded
 * coordinates. Each successful parse is stored in that map with its timestamp. Any network or
 * parsing failure yields null instead of throwing, and it leaves the existing cache entry as it
 * was.
 */
package com.pelrolin.cerca.service

import com.pelrolin.cerca.R
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Open-Meteo: devolvemos forecast actual + hourly próximas 24h + diario de
 * próximos N días. Caché en memoria por (lat-lng-redondeados-a-3-decimales).
 *
 * Códigos de tiempo (WMO definition): 0=clear, 1=mainly clear, 2=partly cloudy,
 * 3=cloudy, 45/48=fog, 51-67=rain drizzle, 71-77=snow, 80-82=rain showers,
 * 95-99=thunderstorm.
 */
object OpenMeteo {
    /**
     * Built from the current_weather object; windSpeed falls back to 0.0 when the field is absent,
     * while a missing temperature or code makes fetch return null.
     */
    data class Now(
        val temperature: Double,
        val weatherCode: Int,
        val windSpeed: Double,
    )

    data class HourlyEntry(
        val timeIsoLocal: String,
        val temperature: Double,
        val weatherCode: Int,
        val precipProb: Int,        // 0-100
    )

    data class DailyEntry(
        val dateIso: String,
        val tempMax: Double,
        val tempMin: Double,
        val weatherCode: Int,
        val precipProbMax: Int,
        val precipSumMm: Double,
    )

    data class Forecast(
        val now: Now,
        val hourly: List<HourlyEntry>,
        val daily: List<DailyEntry>,
    )

    // Caché en memoria: map (key=lat-lng redondeado) → (timestamp millis, forecast)
    private val cache = ConcurrentHashMap<String, Pair<Long, Forecast>>()
    /**
     * An entry younger than 600000 ms is returned without any request; older entries stay in the
     * map until a successful fetch overwrites them.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L  // 10 minutos
    private const val ENDPOINT = "https://api.open-meteo.com/v1/forecast"

    suspend fun fetch(lat: Double, lng: Double, days: Int = 14): Forecast? = withContext(Dispatchers.IO) {
        // Rounding lets nearby points share an entry, e.g. 40.41678, -3.70379 and 40.41712,
        // -3.70401 both give the key for 40.417, -3.704.
        val key = "%.3f,%.3f".format(lat, lng)
        val now = System.currentTimeMillis()
        cache[key]?.let { (t, fc) -> if (now - t < CACHE_TTL_MS) return@withContext fc }

        val url = ENDPOINT +
                "?latitude=${lat}&longitude=${lng}" +
                "&current_weather=true" +
                "&hourly=temperature_2m,precipitation_probability,weathercode" +
                "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum,weathercode" +
                "&forecast_days=$days" +
                "&timezone=auto"
        val body = try {
            // The whole body is read into memory; any exception here, such as an I/O error,
            // returns null before parsing.
            URL(url).openStream().bufferedReader().use { it.readText() }
        } catch (e: Exception) { return@withContext null }

        // Strict getters throw JSONException on a missing key, a wrong type or an out-of-range
        // index; the catch below turns that into null, and nothing is cached.
        try {
            val root = JSONObject(body)

            val cw = root.getJSONObject("current_weather")
            val curNow = Now(
                temperature = cw.getDouble("temperature"),
                weatherCode = cw.getInt("weathercode"),
                windSpeed = cw.optDouble("windspeed", 0.0),
            )

            // Hourly: las próximas 24h desde la hora actual.
            val hourly = root.getJSONObject("hourly")
            val hTimes = hourly.getJSONArray("time")
            val hTemps = hourly.getJSONArray("temperature_2m")
            val hCodes = hourly.getJSONArray("weathercode")
            val hProbs = hourly.getJSONArray("precipitation_probability")
            // Buscar el índice del primer slot cuyo time >= hora actual.
            val curHourIso = cw.optString("time", "")
            // Stays 0 when no slot is at or after the current time, and also when curHourIso is
            // empty, since every string is >= "".
            var startIdx = 0
            for (i in 0 until hTimes.length()) {
                if (hTimes.getString(i) >= curHourIso) { startIdx = i; break }
            }
            // Clamps to the array end, e.g. 30 slots left from startIdx gives 24 entries, and 10
            // left gives 10.
            val lastIdx = minOf(startIdx + 24, hTimes.length())
            val hourlyList = (startIdx until lastIdx).map { i ->
                HourlyEntry(
                    timeIsoLocal = hTimes.getString(i),
                    temperature = hTemps.getDouble(i),
                    weatherCode = hCodes.getInt(i),
                    precipProb = hProbs.optInt(i, 0),
                )
            }

            // Daily
            val daily = root.getJSONObject("daily")
            val dTimes = daily.getJSONArray("time")
            val dMax = daily.getJSONArray("temperature_2m_max")
            val dMin = daily.getJSONArray("temperature_2m_min")
            val dCodes = daily.getJSONArray("weathercode")
            val dProbs = daily.getJSONArray("precipitation_probability_max")
            val dSums = daily.getJSONArray("precipitation_sum")
            // The entry count follows the time array; a shorter value array makes getDouble or
            // getInt throw, which makes the whole result null, while the opt getters default to 0.
            val dailyList = (0 until dTimes.length()).map { i ->
                DailyEntry(
                    dateIso = dTimes.getString(i),
                    tempMax = dMax.getDouble(i),
                    tempMin = dMin.getDouble(i),
                    weatherCode = dCodes.getInt(i),
                    precipProbMax = dProbs.optInt(i, 0),
                    precipSumMm = dSums.optDouble(i, 0.0),
                )
            }

            val forecast = Forecast(curNow, hourlyList, dailyList)
            // The timestamp is taken after parsing, so the 10-minute lifetime counts from when the
            // entry is stored.
            cache[key] = System.currentTimeMillis() to forecast
            forecast
        } catch (e: Exception) { null }
    }

    // ── UI helpers ─────────────────────────────────────────────────────────

    fun describe(code: Int): String = when (code) {
        // Any code not listed, including negative ones, maps to "—".
        0 -> "Despejado"
        1 -> "Mayormente despejado"
        2 -> "Parcialmente nublado"
        3 -> "Nublado"
        45, 48 -> "Niebla"
        51, 53, 55 -> "Llovizna"
        56, 57 -> "Llovizna helada"
        61 -> "Lluvia débil"
        63 -> "Lluvia"
        65 -> "Lluvia fuerte"
        66, 67 -> "Lluvia helada"
        71 -> "Nieve débil"
        73 -> "Nieve"
        75 -> "Nieve fuerte"
        77 -> "Nevada"
        80 -> "Chubasco"
        81 -> "Chubasco fuerte"
        82 -> "Chubasco violento"
        85, 86 -> "Chubasco de nieve"
        95 -> "Tormenta"
        96, 99 -> "Tormenta con granizo"
        else -> "—"
    }

    /** Resource id del icono para el código de tiempo. */
    fun iconRes(code: Int): Int = when (code) {
        0 -> R.drawable.ic_wx_sunny
        1, 2 -> R.drawable.ic_wx_partly_cloudy
        3 -> R.drawable.ic_wx_cloudy
        45, 48 -> R.drawable.ic_wx_fog
        51, 53, 55, 56, 57 -> R.drawable.ic_wx_drizzle
        // The icon groups differ from the describe labels: codes 80 and 81 share the rain icon, 82
        // uses the thunder icon, and unlisted codes fall back to the default drawable.
        61, 63, 65, 66, 67, 80, 81 -> R.drawable.ic_wx_rain
        71, 73, 75, 77, 85, 86 -> R.drawable.ic_wx_snow
        82, 95, 96, 99 -> R.drawable.ic_wx_thunder
        else -> R.drawable.ic_wx_default
    }
}
