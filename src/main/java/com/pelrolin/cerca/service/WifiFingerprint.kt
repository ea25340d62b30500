package com.pelrolin.cerca.service

import android.content.Context
import android.location.Location
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.max

/**
 * Huella de las redes WiFi para reconocer si el sitio sigue ocupado.
 * Se aprende contando en cuántas muestras aparece cada red; las que aparecen
 * en una fracción suficiente de las muestras se consideran habituales.
 */
object WifiFingerprint {

    private const val TAG = "WifiHuella"
    private const val PREFS = "cerca_wifi_huella"
    private const val MAX_NETS = 60

    /** Fracción de muestras a partir de la cual una red se considera habitual. */
    const val HABITUAL = 0.3

    /** Mínimo de muestras para que la huella cuente. */
    const val MIN_SAMPLES = 3

    private const val FRESH_MS = 2 * 60 * 1000L

    data class Huella(val samples: Int, val nets: Map<String, Int>) {
        /**
         * The guard avoids dividing by zero samples.
         */
        fun habituales(): Set<String> = if (samples <= 0) emptySet()
        else nets.filter { (_, c) -> c.toDouble() / samples >= HABITUAL }.keys
    }

    /** Mezcla una observación en la huella existente (conserva las MAX_NETS redes más frecuentes). */
    fun learn(h: Huella, seen: Set<String>): Huella {
        // An empty observation does not add a sample, so it cannot dilute every network's
        // fraction.
        if (seen.isEmpty()) return h
        val counts = h.nets.toMutableMap()
        for (b in seen) counts[b] = (counts[b] ?: 0) + 1
        // Only the 60 highest counts survive. A dropped network loses its count and restarts at 1
        // if seen again, while samples keeps growing.
        val kept = counts.entries.sortedByDescending { it.value }.take(MAX_NETS).associate { it.toPair() }
        return Huella(h.samples + 1, kept)
    }

    /**
     * ¿El sitio sigue ocupado? `true`/`false` con base suficiente; `null` = sin base.
     * Estar conectado a una red habitual basta para confirmar.
     */
    fun matches(h: Huella, seen: Set<String>, connected: String?): Boolean? {
        if (h.samples < MIN_SAMPLES) return null
        val hab = h.habituales()
        if (hab.isEmpty()) return null
        // Being connected to a habitual network confirms the place even when the scan found
        // nothing.
        if (connected != null && connected in hab) return true
        if (seen.isEmpty()) return null
        val hits = hab.count { it in seen }
        // At least two habitual networks must be seen, or 30% of them if that is more. For
        // example, 10 habitual networks need 3 hits, and 4 habitual networks need 2.
        val min = max(2, (hab.size * HABITUAL).toInt())
        return when {
            // With a single habitual network the minimum would still be 2, so seeing that one
            // network is accepted on its own.
            hits >= min || (hab.size == 1 && hits == 1) -> true
            // None seen means the place was left. A partial match stays undecided.
            hits == 0 -> false
            else -> null
        }
    }

    // ── Persistencia por sitio ──

    private fun load(ctx: Context, placeId: Long): Huella {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("p$placeId", null)
            ?: return Huella(0, emptyMap())
        // Stored data that cannot be parsed resets to an empty fingerprint, and learning starts
        // over.
        return runCatching {
            val o = JSONObject(s)
            val nets = o.getJSONObject("nets")
            Huella(o.getInt("samples"), nets.keys().asSequence().associateWith { nets.getInt(it) })
        }.getOrElse { Huella(0, emptyMap()) }
    }

    private fun save(ctx: Context, placeId: Long, h: Huella) {
        val nets = JSONObject()
        for ((b, c) in h.nets) nets.put(b, c)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("p$placeId", JSONObject().put("samples", h.samples).put("nets", nets).toString())
            .apply()
    }

    /** Redes habituales aprendidas (0 si aún no hay base). */
    fun habitualCount(ctx: Context, placeId: Long): Int {
        val h = load(ctx, placeId)
        return if (h.samples < MIN_SAMPLES) 0 else h.habituales().size
    }

    // ── Escaneo ──

    /** ¿Se puede escanear? (WiFi encendido o escaneo siempre disponible). */
    fun canScan(ctx: Context): Boolean {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        val on = wifi.isWifiEnabled || runCatching { wifi.isScanAlwaysAvailable }.getOrDefault(false)
        return on
    }

    /** ¿Está activo a nivel de sistema el escaneo WiFi siempre disponible? */
    fun scanAlwaysOn(ctx: Context): Boolean {
        val raw = runCatching {
            Settings.Global.getInt(ctx.contentResolver, "wifi_scan_always_enabled")
        }.getOrNull()
        if (raw != null) return raw == 1
        // Fallback: si no se pudo leer el ajuste global, usar la disponibilidad del sistema.
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        return runCatching { wifi.isScanAlwaysAvailable }.getOrDefault(false)
    }

    /**
     * Escanea y devuelve (redes vistas, BSSID de la red conectada si la hay). Usa la
     * caché del SO y solo pide un escaneo real si la caché no trae nada reciente.
     */
    suspend fun scan(context: Context): Pair<Set<String>, String?> {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return emptySet<String>() to null
        var seen = scanFresh(wifi)
        if (seen.isEmpty() && canScan(context)) {
            @Suppress("DEPRECATION")
            runCatching { wifi.startScan() }
            // The scan may be refused or throttled, so after waiting the result can still be
            // empty.
            delay(6_000)
            seen = scanFresh(wifi)
        }
        // 02:00:00:00:00:00 es la dirección anónima que da el sistema cuando no revela el BSSID.
        val conn = try {
            @Suppress("DEPRECATION")
            wifi.connectionInfo?.bssid?.lowercase(Locale.ROOT)?.takeIf { it != "02:00:00:00:00:00" }
        } catch (e: SecurityException) {
            null
        }
        return seen to conn
    }

    private fun scanFresh(wifi: WifiManager): Set<String> = try {
        val nowMs = SystemClock.elapsedRealtime()
        // ScanResult.timestamp counts microseconds since boot, so dividing by 1000 puts it on the
        // elapsedRealtime millisecond clock. Only results newer than two minutes count.
        wifi.scanResults
            .filter { (nowMs - it.timestamp / 1000) < FRESH_MS }
            .mapNotNull { it.BSSID?.lowercase(Locale.ROOT) }
            .toSet()
    } catch (e: SecurityException) {
        emptySet()
    }

    /** Muestrea las redes en este instante y aprende la huella del sitio. */
    suspend fun learnNow(context: Context, placeId: Long) {
        val (found, conn) = scan(context)
        // The connected BSSID is learned even when the scan cache omits it, which keeps it usable
        // for the connected shortcut in matches.
        val withInterna = if (conn != null) found + conn else found
        if (withInterna.isEmpty()) return
        save(context, placeId, learn(load(context, placeId), withInterna))
        Log.i(TAG, "sitio $placeId: aprendidas ${withInterna.size} redes")
    }

    /** ¿El sitio sigue ocupado según la huella WiFi? */
    suspend fun atPlace(context: Context, placeId: Long): Boolean? {
        val h = load(context, placeId)
        // Checked before scanning so a place without enough samples skips the up-to-six-second
        // scan wait.
        if (h.samples < MIN_SAMPLES) return null
        val (seen, conn) = scan(context)
        return matches(h, seen, conn)
    }

    // ── Aprendizaje periódico en segundo plano ──

    /**
     * Worker periódico que, estando dentro de un sitio, mezcla la WiFi visible en su
     * huella.
     */
    class LearnWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val app = applicationContext
            val places = ParkingRepository.get(app).allPlaces()
                .filter { p ->
                    val auto = p.notifyOnEnter || HospitalQuiet.isHospital(p)
                    auto && PlaceInsideStore.isInside(app, p.id)
                }
            if (places.isEmpty()) return Result.success()
            val loc: Location? = try {
                suspendCancellableCoroutine<Location?> { cont ->
                    LocationServices.getFusedLocationProviderClient(app).lastLocation
                        .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                }
            } catch (e: SecurityException) {
                null
            }
            if (loc != null) {
                for (p in places) if (inside(p, loc)) learnNow(app, p.id)
            }
            return Result.success()
        }

        private fun inside(p: PlaceEntity, loc: Location): Boolean {
            // loc.time is wall-clock time, so it is compared with currentTimeMillis. A fix older
            // than 15 minutes never counts as inside.
            if (System.currentTimeMillis() - loc.time > 15 * 60_000) return false
            val out = FloatArray(1)
            Location.distanceBetween(p.lat, p.lng, loc.latitude, loc.longitude, out)
            return out[0] <= PlaceExitConfirm.effectiveRadius(p.radiusM)
        }
    }

    fun schedule(ctx: Context) {
        // KEEP leaves an already enqueued schedule untouched, so repeated calls do not restart the
        // 30-minute period.
        val req = PeriodicWorkRequest.Builder(LearnWorker::class.java, 30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "wifi-huella", ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }
}
