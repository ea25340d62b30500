package com.pelrolin.cerca.service

import android.content.Context
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adapta la previsión diaria de AEMET (OpenData) al modelo común
 * [OpenMeteo.Forecast], para que el resto del código no dependa de la fuente
 * de datos que se esté usando.
 *
 * Viento y humedad no se leen de esta respuesta, así que van a 0.
 */
object AemetForecast {

    /**
     * Previsión de AEMET para (lat,lng), o null si toca caer a Open-Meteo: sin clave,
     * sin municipio cercano, municipio a más de ~100 km, o si la respuesta viene vacía.
     * Hace red y parseo → IO.
     */
    suspend fun fetch(context: Context, lat: Double, lng: Double): OpenMeteo.Forecast? =
        withContext(Dispatchers.IO) {
            // Dos condiciones para usar AEMET en este punto:
            //   1. hay clave, y
            //   2. el municipio más cercano está a menos de ~100 km: más lejos su
            //      previsión correspondería a otra zona.
            if (!AemetClient.hasKey) return@withContext null
            val mun = AemetMunicipios.nearest(context, lat, lng) ?: return@withContext null
            val dLat = mun.lat - lat
            // Equirectangular approximation: each degree of longitude is scaled by cos(lat), and
            // then every degree counts as about 111 km. For example, a gap of 0.5° in latitude
            // only gives 55.5 km.
            val dLng = (mun.lng - lng) * Math.cos(Math.toRadians(lat))
            val km = Math.sqrt(dLat * dLat + dLng * dLng) * 111.0
            // The 100 km limit is about 0.9° of latitude. Past that limit the caller gets null,
            // just as it does when there is no key or no municipality.
            if (km > 100.0) return@withContext null
            // A failed request is turned into null by getOrNull. The failure is not thrown, so the
            // caller can fall back to another source.
            val arr = AemetClient.forecastMunicipioDiaria(mun.id).getOrNull() ?: return@withContext null
            adapt(arr)
        }

    /** Nombre del municipio usado, para mostrarlo en la cabecera (sin red). */
    fun municipioName(context: Context, lat: Double, lng: Double): String? =
        AemetMunicipios.nearest(context, lat, lng)?.name

    /** Transforma el array `data` de la respuesta (un municipio) en un Forecast. */
    internal fun adapt(arr: JSONArray): OpenMeteo.Forecast? {
        // Each null return below signals an unusable response, not an error. There must be a first
        // element, a "prediccion", and at least one "dia".
        if (arr.length() == 0) return null
        val prediccion = arr.getJSONObject(0).optJSONObject("prediccion") ?: return null
        val diasArr = prediccion.optJSONArray("dia") ?: return null
        val dias = (0 until diasArr.length()).map { diasArr.getJSONObject(it) }
        val today = dias.firstOrNull() ?: return null

        // ── Ahora ──
        // Estimamos la temperatura actual con el dato de la hora más cercana; la
        // media de max/min es el respaldo. El código WMO se deriva del estadoCielo
        // de la franja actual.
        val temperatura = today.optJSONObject("temperatura") ?: return null
        // optInt gives 0 when a field is missing, so the fallback average can include invented
        // zeros.
        val tMax = temperatura.optInt("maxima", 0)
        val tMin = temperatura.optInt("minima", 0)
        // This fallback is used only when there is no valid hourly data. For example, with max 20
        // and min 10 it gives 15.0.
        val ahora = estimarTemperaturaAhora(temperatura) ?: ((tMax + tMin) / 2.0)
        val nowCode = wmoDesdeAemet(estadoCieloActual(today))
        // The third value is wind, which this response does not provide, so it is always 0.0.
        val now = OpenMeteo.Now(ahora, nowCode, 0.0)

        val hourly = buildHourly(today, ahora)
        val daily = dias.map { buildDaily(it) }

        return OpenMeteo.Forecast(now, hourly, daily)
    }

    /** Temperatura de la hora cercana a la actual, tomada del array de "temperatura" del día. */
    private fun estimarTemperaturaAhora(temperatura: JSONObject): Double? {
        val dato = temperatura.optJSONArray("dato") ?: return null
        // HOUR_OF_DAY uses the device's time zone, not the municipality's.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        var closest: Int? = null
        var closestDiff = Int.MAX_VALUE
        for (i in 0 until dato.length()) {
            val row = dato.getJSONObject(i)
            val h = row.optInt("hora", -1)
            val v = row.optInt("value", Int.MIN_VALUE)
            // Rows with no hour or no value are skipped rather than counted as 0.
            if (h < 0 || v == Int.MIN_VALUE) continue
            val diff = Math.abs(h - hour)
            // The strict < means that on a tie the earlier row wins. At 9 h, with data at 6 and
            // 12, the value for 6 is kept.
            if (diff < closestDiff) { closestDiff = diff; closest = v }
        }
        return closest?.toDouble()
    }

    /** Estado del cielo (código AEMET) del día: de la franja que cubre la hora actual, o el "00-24". */
    private fun estadoCieloActual(today: JSONObject): String {
        val arr = today.optJSONArray("estadoCielo") ?: return ""
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val franja = when {
            // Periods start inclusive: 6 h already falls in "06-12", and 18 h falls in "18-24".
            hour < 6 -> "00-06"; hour < 12 -> "06-12"; hour < 18 -> "12-18"; else -> "18-24"
        }
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            if (e.optString("periodo") == franja) {
                val v = e.optString("value"); if (v.isNotBlank()) return v
            }
        }
        // This second pass only runs if the current period has no non-blank value. It then falls
        // back to the whole-day sky.
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            if (e.optString("periodo") == "00-24") {
                val v = e.optString("value"); if (v.isNotBlank()) return v
            }
        }
        return ""
    }

    /**
     * Parrilla horaria en hora local. Siempre 24 entradas: la temperatura de cada
     * hora es la del dato de AEMET más cercano; el cielo y la lluvia se asignan
     * por franjas de 6 h.
     */
    private fun buildHourly(today: JSONObject, tAhora: Double): List<OpenMeteo.HourlyEntry> {
        val fecha = today.optString("fecha").substringBefore("T")
        val temperatura = today.optJSONObject("temperatura")
        val prob = today.optJSONArray("probPrecipitacion")
        val out = ArrayList<OpenMeteo.HourlyEntry>()
        for (h in 0 until 24) {
            val hh = String.format("%02d", h)
            // If no hourly data exists, all 24 hours get the same estimated current temperature.
            val temp = estimarTempAHora(temperatura, h) ?: tAhora
            val code = wmoDesdeAemet(estadoCieloEnFranja(today, h))
            val probVal = probEnFranja(prob, h)
            out.add(OpenMeteo.HourlyEntry("${fecha}T$hh:00", temp, code, probVal))
        }
        return out
    }

    /** Temperatura a una hora concreta: el dato de AEMET más cercano. */
    private fun estimarTempAHora(temperatura: JSONObject?, hour: Int): Double? {
        val arr = temperatura?.optJSONArray("dato") ?: return null
        var closest: Int? = null
        var closestDiff = Int.MAX_VALUE
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            val h = row.optInt("hora", -1)
            val v = row.optInt("value", Int.MIN_VALUE)
            if (h < 0 || v == Int.MIN_VALUE) continue
            val diff = Math.abs(h - hour)
            if (diff < closestDiff) { closestDiff = diff; closest = v }
        }
        return closest?.toDouble()
    }

    /** Estado del cielo de la franja de 6 h que cubre `hour` (00-06 / 06-12 / 12-18 / 18-24). */
    private fun estadoCieloEnFranja(today: JSONObject, hour: Int): String {
        val arr = today.optJSONArray("estadoCielo") ?: return ""
        val franja = when {
            hour < 6 -> "00-06"; hour < 12 -> "06-12"; hour < 18 -> "12-18"; else -> "18-24"
        }
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            // Unlike estadoCieloActual, this has no "00-24" fallback. A missing or blank period
            // gives "", which becomes code -1.
            if (e.optString("periodo") == franja) return e.optString("value", "")
        }
        return ""
    }

    /** Probabilidad de lluvia de la franja de 6 h que cubre `hour`. */
    private fun probEnFranja(arr: JSONArray?, hour: Int): Int {
        arr ?: return 0
        val franja = when {
            hour < 6 -> "00-06"; hour < 12 -> "06-12"; hour < 18 -> "12-18"; else -> "18-24"
        }
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            if (e.optString("periodo") == franja) return e.optInt("value", 0)
        }
        return 0
    }

    private fun buildDaily(d: JSONObject): OpenMeteo.DailyEntry {
        // substringBefore returns the whole string when there is no "T".
        val fecha = d.optString("fecha").substringBefore("T")          // quita la parte horaria
        val temperatura = d.optJSONObject("temperatura")
        val tMax = temperatura?.optInt("maxima", 0)?.toDouble() ?: 0.0
        val tMin = temperatura?.optInt("minima", 0)?.toDouble() ?: 0.0
        val cielo24 = valorPeriodo(d.optJSONArray("estadoCielo"), "00-24")
        val code = wmoDesdeAemet(cielo24)
        val probMax = probMaxDelDia(d.optJSONArray("probPrecipitacion"))
        // The last value is wind, which this response does not provide, so it is always 0.0.
        return OpenMeteo.DailyEntry(fecha, tMax, tMin, code, probMax, 0.0)
    }

    /** `value` del periodo concreto de un array `[{periodo,value},…]`, o "". */
    private fun valorPeriodo(arr: JSONArray?, periodo: String): String {
        arr ?: return ""
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            if (e.optString("periodo") == periodo) return e.optString("value", "")
        }
        return ""
    }

    /** Máximo de probabilidad de precipitación del día (valores numéricos). */
    private fun probMaxDelDia(arr: JSONArray?): Int {
        arr ?: return 0
        var max = 0
        for (i in 0 until arr.length()) {
            // This includes every period, including "00-24". Since max starts at 0, the result is
            // never negative.
            val v = arr.getJSONObject(i).optInt("value", 0)
            if (v > max) max = v
        }
        return max
    }

    /**
     * Mapea el código de estado del cielo de AEMET a un código WMO equivalente,
     * para reutilizar todo el pipeline de iconos/descripciones de la app. Los
     * sufijos "n" (noche) se ignoran.
     */
    private fun wmoDesdeAemet(estado: String): Int {
        // -1 marks "no data". Any unknown non-blank code falls into else and is treated as
        // overcast (3).
        if (estado.isBlank()) return -1
        // trimEnd removes every trailing "n", not just one.
        return when (estado.trimEnd('n')) {            // "11n" → "11"
            "11" -> 0                                  // despejado
            "12", "13", "14", "15" -> 2                // poco/intervalos nuvoso
            "16", "17" -> 3                            // cubierto / muy nuboso
            "43", "44", "45", "46" -> 61               // lluvia escasa
            "23", "24", "25", "26" -> 63               // lluvia débil
            "51", "52", "53", "54" -> 95               // tormenta
            "61", "62", "63", "64" -> 95               // tormenta con lluvia escasa
            "27", "28", "29" -> 95                     // tormenta
            "33", "34", "35", "36" -> 71               // nieve débil
            "71", "72", "73", "74" -> 71               // nieve / intervalos
            "81", "82", "83", "84", "85", "86" -> 45   // niebla / bruma
            else -> 3
        }
    }
}
