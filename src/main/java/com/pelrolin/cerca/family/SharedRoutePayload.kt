package com.pelrolin.cerca.family

import org.json.JSONObject

/**
 * Ruta compartida en el chat familiar. El contenido del mensaje es texto plano, así que
 * codificamos aquí la traza (polyline comprimido + métricas) con un prefijo reconocible.
 *
 * Formato: `##CERCA-ROUTE##{json}` → { "polyline": "<polyline codificado>", "distanceM": Double,
 * "movingMs": Long, "mode": "walking"|..., "steps": Int }.
 */
data class SharedRoutePayload(
    val polyline: String,
    val distanceM: Double,
    val movingMs: Long,
    val mode: String,
    val steps: Int,
) {
    /** Serializa a `##CERCA-ROUTE##{json}` para meterlo como texto del mensaje. */
    fun serialize(): String {
        val o = JSONObject()
        o.put("polyline", polyline)
        o.put("distanceM", distanceM)
        o.put("movingMs", movingMs)
        o.put("mode", mode)
        o.put("steps", steps)
        return CERCA_ROUTE_PREFIX + o.toString()
    }

    companion object {
        /** Prefijo que identifica una ruta compartida dentro del texto de un mensaje. */
        const val CERCA_ROUTE_PREFIX = "##CERCA-ROUTE##"

        /** Devuelve el payload si el texto es una ruta de Cerca, o null si es texto normal. */
        fun tryParse(text: String): SharedRoutePayload? {
            if (!text.startsWith(CERCA_ROUTE_PREFIX)) return null
            return try {
                val o = JSONObject(text.substring(CERCA_ROUTE_PREFIX.length))
                // Only polyline, distanceM and movingMs are required; mode falls back to "walking"
                // and steps to 0.
                SharedRoutePayload(
                    polyline = o.getString("polyline"),
                    distanceM = o.getDouble("distanceM"),
                    movingMs = o.getLong("movingMs"),
                    mode = o.optString("mode", "walking"),
                    steps = o.optInt("steps", 0),
                )
            } catch (_: Exception) {
                null
            }
        }

        // ── Codificador/decodificador de polyline (algoritmo estándar, precisión 1e-5) ──

        /** Decodifica un polyline a puntos (latitud, longitud). */
        fun decodePolyline(encoded: String): List<Pair<Double, Double>> {
            val out = ArrayList<Pair<Double, Double>>()
            var index = 0
            var lat = 0
            var lng = 0
            while (index < encoded.length) {
                var result = 0
                var shift = 0
                var b: Int
                do {
                    // A value cut off mid-sequence makes the whole polyline decode to an empty
                    // list, not a partial one.
                    if (index >= encoded.length) return emptyList()
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                // Zigzag decode: the low bit carries the sign. Example: result 3 gives (3 shr
                // 1).inv() = -2, and result 4 gives 2.
                val dLat = if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
                lat += dLat

                result = 0
                shift = 0
                do {
                    if (index >= encoded.length) return emptyList()
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                val dLng = if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
                lng += dLng

                // lat and lng hold running sums of deltas in 1e-5 degree units; 3850000 becomes
                // 38.5.
                out.add(lat / 1e5 to lng / 1e5)
            }
            return out
        }

        /** Codifica puntos (latitud, longitud) a un polyline estándar (precisión 1e-5). */
        fun encodePolyline(coords: List<Pair<Double, Double>>): String {
            val sb = StringBuilder()
            var prevLat = 0
            var prevLng = 0
            for ((lat0, lng0) in coords) {
                // Coordinates are rounded to 1e-5 degrees, so finer detail is lost on a round
                // trip.
                val lat = Math.round(lat0 * 1e5).toInt()
                val lng = Math.round(lng0 * 1e5).toInt()
                // Deltas start from 0, so the first point is written as its absolute value,
                // matching the decoder's starting point.
                encodeNum(lat - prevLat, sb)
                encodeNum(lng - prevLng, sb)
                prevLat = lat
                prevLng = lng
            }
            return sb.toString()
        }

        private fun encodeNum(num: Int, out: StringBuilder) {
            var n = if (num < 0) (num shl 1).inv() else num shl 1
            while (n >= 0x20) {
                // 5-bit chunks go out low bits first, with 0x20 marking that more follow, offset
                // by 63 into printable characters. Example: 16 zigzags to 32 and encodes as "_@".
                out.append(((0x20 or (n and 0x1f)) + 63).toChar())
                n = n ushr 5
            }
            out.append((n + 63).toChar())
        }
    }
}
