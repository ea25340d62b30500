/*
 * Tracks the phone's SOS alert as an expiry time in epoch milliseconds, held in a StateFlow and
 * copied to shared preferences so that init can restore it after a restart. start checks the
 * stored identity, reads the last location and the battery level, and sends them through CercaApi;
 * on success, the expiry the server returns becomes the active state. stop clears the local state
 * and then notifies the server. Call init first; until then, activeUntil reads 0.
 */
package com.pelrolin.cerca.service

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gestión de SOS en el teléfono.
 * El estado "mandando alerta" se guarda en preferencias y sobrevive reinicios.
 */
object SosManager {

    private const val PREFS = "cerca_safety"
    private const val KEY_UNTIL = "sos_until_ms"
    const val CRASH_LISTA = false

    /**
     * Zero means no alert is active.
     */
    private val _activeUntil = MutableStateFlow(0L)
    val activeUntil: StateFlow<Long> = _activeUntil.asStateFlow()

    fun init(ctx: Context) {
        val stored = prefs(ctx).getLong(KEY_UNTIL, 0L)
        // A stored expiry already in the past is dropped, so a value of 1000 read when the clock
        // says 2000 gives 0.
        _activeUntil.value = if (stored > System.currentTimeMillis()) stored else 0L
    }

    /**
     * This checks against the clock on each call, so an alert lapses with no write, while
     * activeUntil keeps the old value.
     */
    fun isActive(): Boolean = _activeUntil.value > System.currentTimeMillis()

    const val KEY_CRASH = "detect_crash"
    const val KEY_FALL = "detect_fall"

    fun crashDetection(ctx: Context) = false
    fun fallDetection(ctx: Context) = prefs(ctx).getBoolean(KEY_FALL, false)
    /**
     * The flag is written before FallDetector.refresh runs, so the new value is already stored
     * when it does.
     */
    fun setDetection(ctx: Context, key: String, on: Boolean) {
        prefs(ctx).edit().putBoolean(key, on).apply()
        FallDetector.refresh(ctx)
    }

    /** Devuelve null si se mandó; si no, el mensaje para el usuario. */
    suspend fun start(ctx: Context, reason: String): String? {
        val id = CercaIdentityStore.identity.value
        if (id == null || !id.registered || id.token.isBlank())
            return "Primero entra en tu cuenta de Cerca"
        val loc = lastLocation(ctx)
        // Nivel de batería del teléfono (0–100), o null si no se puede leer.
        val pct: Int? = try {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val v = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // A reading outside 0..100 is sent as null rather than rejected.
            if (v in 0..100) v else null
        } catch (_: Throwable) { null }
        // With no location, both coordinates go out as null. Failure messages are cut to 80
        // characters, and a null message becomes "sin conexión".
        return CercaApi(token = id.token).sosStart(loc?.latitude, loc?.longitude, reason, pct)
            .fold(
                onSuccess = { until ->
                    prefs(ctx).edit().putLong(KEY_UNTIL, until).apply()
                    _activeUntil.value = until
                    null
                },
                onFailure = { "No se pudo mandar el aviso: ${it.message?.take(80) ?: "sin conexión"}" }
            )
    }

    suspend fun stop(ctx: Context) {
        // Local state is cleared before any network call, so the alert ends on the phone even
        // offline; the server's result is ignored.
        prefs(ctx).edit().putLong(KEY_UNTIL, 0L).apply()
        _activeUntil.value = 0L
        CercaIdentityStore.identity.value?.takeIf { it.registered && it.token.isNotBlank() }
            ?.let { CercaApi(token = it.token).sosStop() }
    }

    /** Última ubicación conocida; null sin permiso, si falla o si tarda más de 5 s. */
    suspend fun lastLocation(ctx: Context): Location? {
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        return try {
            withTimeoutOrNull(5000) {
                // The isActive checks stop a late callback from resuming a coroutine that the
                // timeout has already cancelled.
                suspendCancellableCoroutine { cont ->
                    LocationServices.getFusedLocationProviderClient(ctx)
                        .lastLocation
                        .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                }
            }
        } catch (_: Exception) { null }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
