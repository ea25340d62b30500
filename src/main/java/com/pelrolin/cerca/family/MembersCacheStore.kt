package com.pelrolin.cerca.family

import android.content.Context
import com.pelrolin.cerca.ui.MemberRow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache del último snapshot de [MemberRow] que la app pintó, para poder
 * pre-poblar el estado al abrir el mapa.
 *
 * Se guarda un JSON por círculo en SharedPreferences.
 *
 * **No** es fuente de verdad — los datos frescos del watcher reemplazan
 * este seed.
 */
object MembersCacheStore {

    private const val PREFS = "cerca_members_cache"

    /** Devuelve el último snapshot guardado para un círculo, o null si no
     *  hay historia o no se puede leer. El timestamp es el momento de la
     *  última escritura. */
    fun load(context: Context, circleId: String): Snapshot? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Snapshots are keyed by circle id, so each circle keeps only its latest snapshot and an
        // unknown circle yields null.
        val raw = prefs.getString(circleId, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            // A missing "ts" reads as 0, so the snapshot looks as old as possible.
            val ts = obj.optLong("ts", 0L)
            // Without "rows" the whole snapshot is dropped, not returned as empty.
            val arr = obj.optJSONArray("rows") ?: return null
            val rows = (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                MemberRow(
                    deviceId = r.getString("deviceId"),
                    name = r.getString("name"),
                    pubkey = r.getString("pubkey"),
                    role = r.optString("role", "member"),
                    lat = if (r.isNull("lat")) null else r.getDouble("lat"),
                    lng = if (r.isNull("lng")) null else r.getDouble("lng"),
                    batteryPct = if (r.isNull("batteryPct")) null else r.getInt("batteryPct"),
                    ageSeconds = if (r.isNull("ageSeconds")) null else r.getInt("ageSeconds"),
                    updatedMs = if (r.isNull("updatedMs")) null else r.getLong("updatedMs"),
                    isMoving = r.optBoolean("isMoving", false),
                    address = if (r.isNull("address")) null else r.optString("address").takeIf { it.isNotBlank() },
                    avatarUrl = if (r.isNull("avatarUrl")) null else r.optString("avatarUrl").takeIf { it.isNotBlank() },
                    stationarySeconds = if (r.isNull("stationarySeconds")) null else r.getInt("stationarySeconds"),
                )
            }
            Snapshot(timestampMs = ts, rows = rows)
        } catch (_: Exception) {
            null
        }
    }

    fun save(context: Context, circleId: String, rows: List<MemberRow>) {
        val arr = JSONArray()
        rows.forEach { r ->
            arr.put(
                JSONObject().apply {
                    put("deviceId", r.deviceId)
                    put("name", r.name)
                    put("pubkey", r.pubkey)
                    put("role", r.role)
                    // Nulls are written as JSONObject.NULL so that load's isNull checks restore
                    // them as null.
                    put("lat", r.lat ?: JSONObject.NULL)
                    put("lng", r.lng ?: JSONObject.NULL)
                    put("batteryPct", r.batteryPct ?: JSONObject.NULL)
                    put("ageSeconds", r.ageSeconds ?: JSONObject.NULL)
                    put("updatedMs", r.updatedMs ?: JSONObject.NULL)
                    put("isMoving", r.isMoving)
                    put("address", r.address ?: JSONObject.NULL)
                    put("avatarUrl", r.avatarUrl ?: JSONObject.NULL)
                    put("stationarySeconds", r.stationarySeconds ?: JSONObject.NULL)
                },
            )
        }
        val obj = JSONObject().apply {
            // This is the write time, not the age of any row.
            put("ts", System.currentTimeMillis())
            put("rows", arr)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(circleId, obj.toString())
            .apply()
    }

    data class Snapshot(val timestampMs: Long, val rows: List<MemberRow>)
}
