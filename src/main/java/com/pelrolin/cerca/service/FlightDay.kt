package com.pelrolin.cerca.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.pelrolin.cerca.BuildConfig
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Día de vuelo: en una fecha planeada por alguno de los círculos, detecta la
 * llegada al aeropuerto, pasa a modo rápido y sube la ubicación. Ante modo
 * avión o apagado guarda el último fix conocido ("pending") para enviarlo
 * cuando vuelva la red.
 */
class FlightDay(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val fused: FusedLocationProviderClient,
) {
    private val prefs = ctx.getSharedPreferences("flight_day", Context.MODE_PRIVATE)
    private var job: Job? = null
    // Último fix conocido; es el que se guarda como pending al entrar en
    // modo avión o al apagarse el teléfono.
    @Volatile private var lastFix: Location? = null

    @Volatile private var fast = false // ¿modo rápido activo?

    // Actualizaciones del modo rápido (solo registradas en el aeropuerto).
    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            val loc = r.lastLocation ?: return
            // This is set before the airport check, so the fix saved on airplane mode or shutdown
            // is the newest one, even when it is outside the airport.
            lastFix = loc // antes del filtro de aeropuerto
            val near = nearAirport(ctx, loc.latitude, loc.longitude)
            if (!near) {
                setFast(false) // fuera del aeropuerto: salir del modo rápido
                return
            }
            // En el aeropuerto: subir ya.
            scope.launch { upload(loc, null) }
        }
    }

    // Modo avión o apagado: guardar el último fix con commit() sincrónico
    // y, con goAsync, intentar vaciar pending enseguida.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val reason = when (intent.action) {
                Intent.ACTION_AIRPLANE_MODE_CHANGED ->
                    if (intent.getBooleanExtra("state", false)) "airplane" else null
                Intent.ACTION_SHUTDOWN -> "shutdown"
                else -> null // sin fix que guardar, solo vaciar
            }
            if (reason == null) {
                scope.launch { sendPending() }
                return
            }
            // With no fix seen yet there is nothing to save, and the flush is skipped as well.
            val loc = lastFix ?: return
            synchronized(prefs) { prefs.edit()
                .putString("pending", JSONObject().apply {
                    put("lat", loc.latitude)
                    put("lng", loc.longitude)
                    put("acc", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
                    put("t", loc.time)
                    put("reason", reason)
                }.toString())
                .commit() }
            Log.i(TAG, "último fix ($reason) ±${loc.accuracy} m")
            // Intentar vaciar ya; el receptor sigue vivo hasta pr.finish()
            val pr = goAsync()
            scope.launch {
                try {
                    sendPending()
                } finally {
                    pr.finish()
                }
            }
        }
    }
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var receiverOn = false

    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun start() {
        job = scope.launch {
            var planned = 0L
            while (isActive) {
                try {
                    // Refresco de fechas cada 30'
                    if (System.currentTimeMillis() - planned > 30 * 60_000) {
                        refreshPlanned()
                        planned = System.currentTimeMillis()
                    }
                    // ¿Día de vuelo? Planeado (o forzado en debug)
                    val force = BuildConfig.DEBUG && prefs.getBoolean("force", false)
                    val inRange = force || prefs.getString("date", null) == today()
                    // The state only changes on a transition, so the receiver and fast mode are
                    // not toggled again every minute.
                    if (inRange != active) setActive(inRange)
                    if (active) checkAirport()
                    // Vaciar pending si quedó algo
                    sendPending()
                } catch (e: Exception) {
                    Log.w(TAG, "vuelta", e)
                }
                // The loop checks every minute on a flight day and every 5 minutes otherwise.
                delay(if (active) 60_000L else 5 * 60_000L)
            }
        }
    }

    fun stop() {
        job?.cancel()
        setActive(false)
    }

    @Volatile private var active = false

    private suspend fun refreshPlanned() {
        val id = CercaIdentityStore.identity.value ?: return
        if (!id.registered || id.token.isBlank()) return
        val api = CercaApi(token = id.token)
        // Las fechas son por círculo: la unión de todas
        val dates = api.listCircles().getOrNull()?.flatMap {
            api.myFlightDates(it.circleId).getOrNull() ?: emptyList()
        } ?: return
        // la fecha relevante: hoy si hay, si no la próxima
        val today = today()
        // The yyyy-MM-dd strings are fixed width and zero padded, so string order matches date
        // order. If no date is today or later, null is stored, which removes the key and ends the
        // flight day.
        prefs.edit().putString("date",
            dates.firstOrNull { it == today } ?: dates.firstOrNull { it > today }
        ).apply()
    }

    private fun setActive(on: Boolean) {
        active = on
        Log.i(TAG, "día de vuelo: $on")
        if (on) registerReceiver() else {
            unregisterReceiver()
            setFast(false) // al apagar el día, fuera del modo rápido sí o sí
        }
    }

    // Primero el último fix conocido (gratis) si tiene menos de 5 min; si no,
    // uno de precisión equilibrada y, si no llega, uno de alta precisión.
    private fun checkAirport() {
        // Guarda el fix si es más nuevo que lastFix y decide el modo rápido
        fun useFix(loc: Location) {
            val last = lastFix
            // An older fix never replaces a newer lastFix, although fast mode is still decided
            // from it.
            if (last == null || loc.time > last.time) lastFix = loc
            setFast(nearAirport(ctx, loc.latitude, loc.longitude))
        }
        fused.getLastLocation().addOnSuccessListener { passive ->
            if (passive == null || System.currentTimeMillis() - passive.time >= 5 * 60_000) {
                // nada reciente: pedir uno equilibrado
                fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                    .addOnSuccessListener { fix ->
                        if (fix != null) useFix(fix)
                        else fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                            .addOnSuccessListener { fine -> (fine ?: passive)?.let(::useFix) }
                    }
                return@addOnSuccessListener
            }
            useFix(passive) // fix reciente: gratis
        }
    }

    // Modo rápido: actualizaciones de alta precisión cada 15 s (mín. 10 s),
    // solo mientras se está en el aeropuerto.
    private fun setFast(on: Boolean) {
        // Repeated calls with the same value do nothing, so updates are requested or removed only
        // once per change.
        if (on == fast) return
        fast = on
        Log.i(TAG, "aeropuerto: $on")
        // Any exception from the location client is swallowed, and fast keeps the new value.
        runCatching {
            if (on) fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, FAST_MS)
                    .setMinUpdateIntervalMillis(FAST_MS - 5_000).build(),
                callback, Looper.getMainLooper())
            else fused.removeLocationUpdates(callback)
        }
    }

    // Sube una ubicación (reason null = la de ahora). Devuelve si la subida
    // tuvo éxito.
    private suspend fun upload(loc: Location, reason: String?): Boolean {
        val id = CercaIdentityStore.identity.value ?: return false
        if (!id.registered || id.token.isBlank()) return false
        val api = CercaApi(token = id.token)
        val body = CercaApi.LocationUpdate(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else null,
            null,
            if (loc.hasSpeed()) loc.speed else null,
            false, null,
            CercaApi.Activity.Still,
            reason = reason,
            // cuándo se vio el fix, solo para los guardados
            observedAt = if (reason != null) loc.time else null,
        )
        val ok = api.updateLocation(body).isSuccess
        Log.i(TAG, "subida ${reason ?: "aeropuerto"} ±${loc.accuracy} m: ${if (ok) "ok" else "falla"}")
        return ok
    }

    // Vacía el último fix guardado por el receptor. Se borra solo si la
    // subida tuvo éxito; si es ilegible o tiene más de 48 h, se descarta.
    private suspend fun sendPending() {
        val raw = prefs.getString("pending", null) ?: return
        val json = runCatching { JSONObject(raw) }.getOrNull()
        if (json == null) {
            prefs.edit().remove("pending").apply()
            return
        }
        // 48 h = 172 800 000 ms. A missing "t" reads as 0, so the entry counts as too old and is
        // dropped.
        if (System.currentTimeMillis() - json.optLong("t") > 48 * 60 * 60_000L) {
            prefs.edit().remove("pending").apply()
            return
        }
        val loc = Location("cerca").apply {
            latitude = json.getDouble("lat")
            longitude = json.getDouble("lng")
            time = json.getLong("t")
            if (!json.isNull("acc")) accuracy = json.getDouble("acc").toFloat()
        }
        // On failure the entry stays and is retried on the next loop, on network availability or
        // on the next broadcast.
        if (upload(loc, json.getString("reason"))) {
            // Solo se borra si no se guardó otro fix durante la subida
            synchronized(prefs) {
                if (prefs.getString("pending", null) == raw) prefs.edit().remove("pending").apply()
            }
            Log.i(TAG, "último fix enviado")
        }
    }

    private fun registerReceiver() {
        if (receiverOn) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(Intent.ACTION_SHUTDOWN)
        }
        // RECEIVER_NOT_EXPORTED is only available from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(receiver, filter)
        }
        receiverOn = true
        // Red disponible: vaciar pending sin esperar al próximo ciclo
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.launch { sendPending() }
            }
        }
        // A failed registration is ignored, and unregistering later is also wrapped in
        // runCatching.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        netCallback = cb
    }

    private fun unregisterReceiver() {
        if (!receiverOn) return
        runCatching { ctx.unregisterReceiver(receiver) }
        netCallback?.let {
            runCatching { ctx.getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(it) }
        }
        netCallback = null
        receiverOn = false
    }

    companion object {
        private const val TAG = "CercaVuelo"
        private const val AIRPORT_RADIUS_M = 3_000f
        private const val FAST_MS = 15_000L

        /**
         * A failed read caches the empty array, so the file is not read again in this process.
         */
        @Volatile private var airports: DoubleArray? = null

        // Aeropuertos empaquetados (assets/airports.json): pares lat/lon
        // planos, cacheados; vacío si no se pueden leer.
        private fun loadAirports(ctx: Context): DoubleArray = airports ?: runCatching {
            val arr = JSONArray(ctx.assets.open("airports.json").bufferedReader().use { it.readText() })
            // Index i reads object i / 2; even indices hold lat and odd indices hold lon. For
            // example, i = 5 is the lon of object 2. A missing field gives NaN, which never passes
            // the box check.
            DoubleArray(arr.length() * 2) { i ->
                val o = arr.getJSONObject(i / 2)
                if (i % 2 == 0) o.optDouble("lat") else o.optDouble("lon")
            }
        }.getOrDefault(DoubleArray(0)).also { airports = it }

        // ¿Está a 3 km o menos de algún aeropuerto?
        fun nearAirport(ctx: Context, lat: Double, lng: Double): Boolean {
            val a = loadAirports(ctx)
            val d = FloatArray(1)
            // cribado por caja (±0.05° lat, ±0.08° lng) + distancia real
            return a.indices.step(2).any { i ->
                Math.abs(a[i] - lat) < 0.05 && Math.abs(a[i + 1] - lng) < 0.08 &&
                    run {
                        Location.distanceBetween(lat, lng, a[i], a[i + 1], d)
                        d[0] <= AIRPORT_RADIUS_M
                    }
            }
        }
    }
}
