package com.pelrolin.cerca.service

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Descarga la BD de límites de velocidad y la instala en `context.filesDir`.
 *
 * **Versionado** — `<base>/spain.meta.json` publica `{"version": ...}`.
 * Si la etiqueta coincide con la guardada en SharedPreferences (y el fichero
 * existe), no se descarga.
 *
 * **Formato** — descarga el .sqlite.gz, lo descomprime al lado del .sqlite
 * final y lo sustituye (`.new` → rename). El .gz se borra tras la
 * descompresión.
 *
 * **Estado** — el flow `state` emite el progreso (bytes).
 */
object SpeedLimitDbDownloader {

    /**
     * Progress states published on `state`. Downloading carries bytesTotal 0 when the server sends
     * no length.
     */
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Downloading(val bytesDone: Long, val bytesTotal: Long) : State()
        object Installing : State()
        data class Installed(val version: String) : State()
        data class Failed(val reason: String) : State()
        object NotAvailable : State()  // no se pudieron obtener los metadatos publicados
    }

    private const val BASE_URL = "https://downloads.example/cerca/speed-limits"
    private const val META_URL = "$BASE_URL/spain.meta.json"
    private const val DB_URL = "$BASE_URL/spain.sqlite.gz"
    private const val DB_FILENAME = "speed_limits_es.sqlite"

    private const val PREFS = "cerca_speed_limits"
    private const val KEY_VERSION = "installed_version"

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    fun isInstalled(context: Context): Boolean =
        File(context.filesDir, DB_FILENAME).exists()

    fun installedVersion(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_VERSION, null)

    /**
     * Comprueba la versión publicada en el backend y, si es distinta a la
     * instalada (o no hay BD válida), descarga la nueva versión. Devuelve
     * true solo si se ha descargado e instalado una versión nueva.
     *
     * Si no se pueden obtener los metadatos, no falla: deja
     * `state = NotAvailable`.
     */
    suspend fun ensureInstalled(context: Context): Boolean = withContext(Dispatchers.IO) {
        _state.value = State.Checking
        try {
            // Unreachable or unreadable metadata ends as NotAvailable, not Failed, and keeps
            // whatever DB is already installed.
            val meta = fetchMeta() ?: run {
                _state.value = State.NotAvailable
                return@withContext false
            }
            // A missing or empty version becomes "unknown". That label is stored, so later checks
            // match it and skip the download.
            val publishedVersion = meta.optString("version", "")
                .takeIf { it.isNotEmpty() } ?: "unknown"
            val installed = installedVersion(context)
            val fileExists = File(context.filesDir, DB_FILENAME).exists()
            // An installed file of 1024 bytes or less counts as invalid, so it is downloaded again
            // even when the version label matches.
            if (installed == publishedVersion && fileExists && File(context.filesDir, DB_FILENAME).length() > 1024) {
                _state.value = State.Installed(installed ?: "unknown")
                return@withContext false
            }
            downloadAndInstall(context, publishedVersion)
            _state.value = State.Installed(publishedVersion)
            true
        } catch (t: Throwable) {
            _state.value = State.Failed(t.message ?: "Error")
            false
        }
    }

    /**
     * Returns null on a non-200 status, a network error or invalid JSON.
     */
    private fun fetchMeta(): JSONObject? {
        val conn = (URL(META_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 10000
            requestMethod = "GET"
        }
        try {
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } catch (e: Exception) {
            // Errores de red o de formato: se trata como catálogo no disponible.
            return null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Throws on a non-200 status or a failed rename. The caller turns this into Failed.
     */
    private fun downloadAndInstall(context: Context, version: String) {
        val conn = (URL(DB_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 60000
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            if (code != 200) throw RuntimeException("HTTP $code")
            // contentLengthLong is -1 when the length is unknown. Clamping it to 0 marks the total
            // as unknown.
            val total = conn.contentLengthLong.coerceAtLeast(0)

            val tmpGz = File(context.cacheDir, "speed_limits_downloading.sqlite.gz")
            tmpGz.parentFile?.mkdirs()
            if (tmpGz.exists()) tmpGz.delete()

            var done = 0L
            conn.inputStream.use { input ->
                tmpGz.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        done += n
                        _state.value = State.Downloading(done, total)
                    }
                }
            }

            // Descomprimir a un `.new` y renombrarlo al fichero final.
            _state.value = State.Installing
            val finalFile = File(context.filesDir, DB_FILENAME)
            val tmpFinal = File(context.filesDir, "$DB_FILENAME.new")
            if (tmpFinal.exists()) tmpFinal.delete()
            tmpGz.inputStream().use { raw -> GZIPInputStream(raw).use { gz ->
                tmpFinal.outputStream().use { out ->
                    gz.copyTo(out, bufferSize = 64 * 1024)
                }
            } }
            // Between this delete and the rename there is no DB file. If the rename fails,
            // isInstalled returns false.
            if (finalFile.exists()) finalFile.delete()
            if (!tmpFinal.renameTo(finalFile)) {
                throw RuntimeException("No se pudo renombrar el fichero descargado")
            }
            tmpGz.delete()

            // The version is saved only after the rename succeeds, so a failed install never
            // records the new label.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_VERSION, version).apply()
        } finally {
            conn.disconnect()
        }
    }
}
