package com.pelrolin.cerca.update

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Comprueba si hay una versión nueva publicada en el JSON de versiones.
 *
 * El JSON tiene esta forma:
 * {
 *   "latest": { "versionCode": ..., "versionName": "...", "apkUrl": "...", "sizeBytes": ... },
 *   "changelog": [
 *     { "versionCode": ..., "versionName": "...", "date": "...", "changes": ["...", "..."] },
 *     ...
 *   ]
 * }
 */
object UpdateChecker {

    /** version.json del canal de actualizaciones (ChangelogActivity lee el mismo); ajustable. */
    @Volatile var versionUrl = "https://downloads.example/app/version.json"
    private const val PREFS = "cerca_update"
    private const val KEY_SNOOZED_UNTIL = "snoozed_until_ms"

    // Pausa de 24h tras posponer la actualización.
    private const val SNOOZE_MS = 24L * 60L * 60L * 1000L

    /** Pide el JSON al endpoint y devuelve la versión más reciente más el changelog. */
    suspend fun fetch(): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        // Any failure, including non-2xx or malformed JSON, comes back as Result.failure instead
        // of being thrown.
        runCatching {
            // Cache-busting: el timestamp en query + headers no-cache evitan que una caché
            // devuelva una versión vieja del JSON.
            val urlWithNoCache = "$versionUrl?t=${System.currentTimeMillis()}"
            val conn = URL(urlWithNoCache).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    // 6 s to connect plus 6 s per read, so a stalled server fails in about 12 s or
                    // more.
                    connectTimeout = 6000
                    readTimeout = 6000
                    requestMethod = "GET"
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                }
                val code = conn.responseCode
                if (code !in 200..299) error("HTTP $code")
                val text = conn.inputStream.bufferedReader().use { it.readText() }.let {
                    // Quita un BOM UTF-8 inicial, que JSONObject no acepta.
                    if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it
                }
                parse(text)
            } finally {
                // Runs on success and on failure, including after the HTTP error.
                conn.disconnect()
            }
        }
    }

    /**
     * Throws JSONException if "latest" or its versionCode, versionName or apkUrl is missing. A
     * missing "changelog" gives an empty list; inside each entry, changes, versionCode and
     * versionName are required. sizeBytes defaults to 0.
     */
    internal fun parse(json: String): UpdateInfo {
        val root = JSONObject(json)
        val latest = root.getJSONObject("latest")
        val logArr = root.optJSONArray("changelog")

        val log = mutableListOf<ChangelogEntry>()
        if (logArr != null) {
            for (i in 0 until logArr.length()) {
                val o = logArr.getJSONObject(i)
                val changes = mutableListOf<String>()
                o.getJSONArray("changes").let { arr ->
                    for (j in 0 until arr.length()) changes.add(arr.getString(j))
                }
                log.add(
                    ChangelogEntry(
                        versionCode = o.getInt("versionCode"),
                        versionName = o.getString("versionName"),
                        date = o.optString("date", ""),
                        changes = changes,
                    )
                )
            }
        }

        return UpdateInfo(
            latestVersionCode = latest.getInt("versionCode"),
            latestVersionName = latest.getString("versionName"),
            apkUrl = latest.getString("apkUrl"),
            sizeBytes = latest.optLong("sizeBytes", 0L),
            changelog = log,
        )
    }

    fun isSnoozed(ctx: Context): Boolean {
        val until = prefs(ctx).getLong(KEY_SNOOZED_UNTIL, 0L)
        // No stored value reads as 0, which means not snoozed; the deadline itself already counts
        // as expired.
        return until > System.currentTimeMillis()
    }

    fun snooze(ctx: Context) {
        // Counts 24 h from now, so snoozing again moves the deadline rather than adding to it.
        prefs(ctx).edit().putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply()
    }

    fun clearSnooze(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SNOOZED_UNTIL).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
