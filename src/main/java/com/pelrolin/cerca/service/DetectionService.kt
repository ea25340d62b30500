package com.pelrolin.cerca.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.ChatInboxPoller
import com.pelrolin.cerca.family.RouteShareSync
import com.pelrolin.cerca.ui.MainActivity
import com.pelrolin.cerca.ui.MapActivity
import com.pelrolin.cerca.update.UpdateBadgeState
import com.pelrolin.cerca.update.UpdateChecker
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Máquina de estados de auto-estacionamiento:
 *
 * - Idle: esperando arrancar en vehículo o caminar/correr.
 * - InVehicle: ruta activa en vehículo, GPS cada 5 s.
 * - Walking: tramo caminando/corriendo/en bici, crea su propia ruta.
 * - PendingCloseVehicle: se detuvo el vehículo, espera 3 min en tolerancia de semáforo.
 * - PendingCloseWalking: paró de caminar, espera 10 min antes de cerrar el tramo.
 *
 * Transiciones:
 *  * Idle → InVehicle : evento AR "entered in vehicle".
 *  * Idle → Walking   : evento AR "entered walking/running", o conteos de pasos del detector.
 *  * InVehicle → PendingCloseVehicle : evento AR "exited vehicle" (o STILL).
 *  * PendingCloseVehicle → InVehicle : vuelve a entrar en vehículo (semáforo cortó el timer).
 *  * PendingCloseVehicle → cierre real : pasados VEHICLE_PENDING_CLOSE_MS sin reentrar.
 *  * Walking → PendingCloseWalking : evento AR "exited walking/running" (o STILL).
 *  * PendingCloseWalking → cierre real : pasados WALKING_PENDING_CLOSE_MS sin seguir caminando.
 *  * InVehicle → cierre real inmediato si empieza un tramo a pie.
 *  * Idle → InVehicle : fallback pasivo — 2 lecturas GPS ≥ 25 km/h en 30 s.
 */
class DetectionService : Service() {

    enum class State { Idle, InVehicle, Walking, PendingCloseVehicle, PendingCloseWalking }

    /** Mirrors the state into LocationAnchor (still) and FallDetector (in vehicle). */
    @Volatile private var state = State.Idle
    /**
     * Every state change goes through here, so LocationAnchor and FallDetector always see the
     * current state.
     */
    private fun setState(v: State) {
        state = v
        LocationAnchor.setStill(this, v == State.Idle)
        FallDetector.setInVehicle(this, v == State.InVehicle || v == State.PendingCloseVehicle)
    }
    /**
     * Null while Idle and between a trip start and the return of startRoute.
     */
    @Volatile private var currentRouteId: Long? = null
    /** Bumped on every trip open and close, so a late startRoute can tell it is stale. */
    @Volatile private var tripSeq: Int = 0
    private val scope = CoroutineScope(SupervisorJob())

    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    private val recognition by lazy { ActivityRecognition.getClient(this) }
    private val repo by lazy { ParkingRepository.get(this) }

    private var locationCallback: LocationCallback? = null
    private var passiveCallback: LocationCallback? = null
    private var ringPollJob: Job? = null

    // Last fix accepted by the route filter.
    @Volatile private var lastGoodLocation: Location? = null

    @Volatile private var stateEnteredMs: Long = 0L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingCloseRunnable = Runnable { finalizePendingClose() }

    companion object {
        const val ACTION_START = "com.pelrolin.cerca.START"
        const val ACTION_TRANSITION = "com.pelrolin.cerca.TRANSITION"
        const val EXTRA_TRANSITION_TYPE = "transition_type"
        const val EXTRA_ACTIVITY_TYPE = "activity_type"
        const val EXTRA_EVENT_TIME_NS = "event_time_ns"

        /** Arranca la detección salvo en pausa. Android 12+ puede negar el arranque en primer
         *  plano desde segundo plano; el latido (ServiceHeartbeatWorker) lo reintenta. */
        fun start(ctx: android.content.Context) {
            if (DetectionPauseStore.isPaused(ctx)) return
            runCatching { ctx.startForegroundService(Intent(ctx, DetectionService::class.java).setAction(ACTION_START)) }
        }

        // Route points are flushed every 15 s or when 20 are buffered.
        private const val FLUSH_INTERVAL_MS = 15_000L
        private const val FLUSH_MAX_BUFFER = 20
        // Gaps longer than this between points don't count as moving time.
        private const val MOVING_GAP_MS = 30_000L

        private const val VEHICLE_PENDING_CLOSE_MS = 3 * 60_000L       // 3 min in vehicle tolerance
        private const val WALKING_PENDING_CLOSE_MS = 10 * 60_000L      // 10 min foot-pause tolerance
        // Cooldown after closing a route before a new one of the same kind can start.
        private const val ENTER_COOLDOWN_MS = 45_000L

        // --- Route watchdog limits -------------------------------------------
        private const val VEHICLE_STUCK_MS = 5 * 60_000L               // vehicle under 3 km/h average
        private const val WALKING_STUCK_MS = 15 * 60_000L              // walk under 1 km/h average
        // Route without any GPS fix for this long.
        private const val NO_FIX_STUCK_MS = 3 * 60_000L
        private const val ORPHAN_CHECK_INTERVAL_MS = 5 * 60_000L       // tick cadence

        // Minimum distance between persisted route points.
        private const val DEDUP_MIN_METERS_WALKING = 5f
        private const val DEDUP_MIN_METERS_VEHICLE = 20f
        private const val SPEED_LIMIT_SAMPLE_MS = 30_000L

        // Passive vehicle detection: N GPS reads above [VEHICLE_SPEED_MS]
        // within [PASSIVE_VEHICLE_WINDOW_MS] open a trip.
        private const val VEHICLE_SPEED_MS = 7f // ≈ 25 km/h
        private const val PASSIVE_VEHICLE_HITS_TO_TRIGGER = 2
        private const val PASSIVE_VEHICLE_WINDOW_MS = 30_000L
        private const val PASSIVE_MIN_SPEED_ACCURACY_MS = 2.0f

        // Step fallback while idle: N steps within the window open a walking route.
        private const val STEPS_IDLE_TRIGGER = 8
        private const val STEPS_IDLE_WINDOW_MS = 45_000L

        // Minimum vehicle route distance to save a parking.
        private const val PARKING_MIN_DISTANCE_M = 300f

        private const val ROUTE_MODE_VEHICLE = "vehicle"
        private const val ROUTE_MODE_WALKING = "walking"
        private const val ROUTE_MODE_RUNNING = "running"
        private const val ROUTE_MODE_CYCLING = "cycling"
    }

    @Volatile private var lastWalkingExitMs: Long = 0L
    @Volatile private var lastVehicleExitMs: Long = 0L

    private var flightDay: FlightDay? = null

    @Volatile private var lastSpeedLimitQueryMs: Long = 0L
    // Route points (buffer + accumulators) — see flush pipeline
    private val pointBuffer = ArrayList<RoutePointEntity>()
    private var flushJob: Job? = null
    @Volatile private var lastRoutePoint: Location? = null  // last persisted point location
    @Volatile private var routeDistanceM: Double = 0.0
    @Volatile private var lastFixMs: Long = 0L        // watchdog: time of last GPS fix

    // Last bearing shared while moving.
    @Volatile private var lastShareBearing: Float? = null
    @Volatile private var routeMovingMs: Long = 0L    // sum of dt ≤ MOVING_GAP_MS between points
    // Dual step counting: detector and counter, fused by [StepsReconciler] on close.
    @Volatile private var routeDetectorSteps: Int = 0
    @Volatile private var routeCounterSteps: Int = 0
    /** Label of the currently running non-vehicle activity (walking, running, cycling). */
    @Volatile private var currentActiveNonVehicleMode: String = ROUTE_MODE_WALKING

    // Step sensors, used to start a walking route while idle. See [onDetectorStep] / [onCounterSteps].
    private var sensorManager: SensorManager? = null
    private val stepListeners = ArrayList<Pair<Sensor, SensorEventListener>>()
    private val recentStepTimes = ArrayDeque<Long>()

    // Passive GPS trigger while idle: timestamps of recent high-speed fixes.
    private val passiveHighSpeedTimes = ArrayDeque<Long>()

    /** Ignore-parking places, cached per route so the location callback never
     *  queries the database. */
    @Volatile private var ignoredPlacesSnapshot: List<PlaceEntity> = emptyList()

    /** Puntos pendientes de subir cuando falla el envío de ubicación; capado a 720. */
    private val offlineTrail = ArrayDeque<CercaApi.TrailPoint>()

    override fun onBind(intent: Intent?): IBinder? = null

    /** Starting the foreground service can throw SecurityException when the
     *  runtime location permission is missing. */
    private fun startForegroundSafely(): Boolean {
        return try {
            startForeground(1001, buildServiceNotification())
            true
        } catch (e: SecurityException) {
            Log.w("DetectionService", "Sin permiso de ubicación: no arranca", e)
            stopSelf()
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Without foreground status nothing else is started, and stopSelf has already been called.
        if (!startForegroundSafely()) return
        startRingPolling()
        startPeriodicUpdateCheck()
        observeShareLocationToggle()
        refreshRegistrationWithVersion()
        startPassiveLocationListener()
        startStepDetector()
        ChatInboxPoller.startPolling(this)
        // Close routes left open by a previous session.
        scope.launch {
            // Routes left open by an earlier session are closed at start. The watchdog below
            // repeats this every 5 min.
            runCatching { repo.closeOrphanRoutes() }
        }
        startOrphanRouteWatchdog()
        FlightDay(this, scope, fused).also { it.start(); flightDay = it }
    }

    /**
     * Periodic orphan-route watchdog: every [ORPHAN_CHECK_INTERVAL_MS] (5 min)
     * runs [ParkingRepository.closeOrphanRoutes].
     */
    private var orphanCheckJob: Job? = null
    private fun startOrphanRouteWatchdog() {
        orphanCheckJob?.cancel()
        orphanCheckJob = scope.launch {
            while (isActive) {
                // The first periodic check runs 5 min after start.
                kotlinx.coroutines.delay(ORPHAN_CHECK_INTERVAL_MS)
                runCatching { repo.closeOrphanRoutes() }
            }
        }
    }

    // --- Wake triggers while idle ------------------------------------------
    //   * StepDetector (TYPE_STEP_DETECTOR): un evento por paso.
    //   * StepCounter (TYPE_STEP_COUNTER): total acumulado; cada delta se reparte
    //     en onStepDetected sintéticos.

    /** Registra los sensores de pasos con [SensorManager.SENSOR_DELAY_NORMAL]. */
    private fun startStepDetector() {
        if (!hasActivityRecognitionPermission()) return
        val sm = getSystemService(SENSOR_SERVICE) as? SensorManager ?: return
        sensorManager = sm

        // 1) TYPE_STEP_DETECTOR (wakeup): un evento por paso
        sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR, true)?.also { sensor ->
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) = onDetectorStep()
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            stepListeners += sensor to listener
        }

        // 2) TYPE_STEP_COUNTER (wakeup): monotónico; delta = N pasos.
        sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER, true)?.also { sensor ->
            val listener = object : SensorEventListener {
                private var lastCounterValue = -1L
                override fun onSensorChanged(event: SensorEvent) {
                    val total = event.values[0].toLong()
                    // The step counter reports a running total, not a delta. The first reading
                    // only sets the baseline, so existing steps are never counted as a walk.
                    if (lastCounterValue < 0L) { lastCounterValue = total; return }
                    // A total lower than the baseline, such as after a counter reset, gives a zero
                    // delta instead of a negative step count.
                    val delta = (total - lastCounterValue).coerceAtLeast(0L)
                    lastCounterValue = total
                    onCounterSteps(delta.toInt())
                }
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            stepListeners += sensor to listener
        }

        if (stepListeners.isEmpty()) {
            // Último intento: STEP_DETECTOR sin wakeup.
            sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.also { sensor ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) = onDetectorStep()
                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                stepListeners += sensor to listener
            }
        }
    }

    private fun stopStepDetector() {
        val sm = sensorManager ?: return
        stepListeners.forEach { (_, l) -> sm.unregisterListener(l) }
        stepListeners.clear()
        sensorManager = null
    }

    /**
     * Paso desde TYPE_STEP_DETECTOR: cuenta el paso para la ruta si estamos a pie
     * y alimenta el disparador de Idle.
     */
    private fun onDetectorStep() {
        // Steps also count during the 10 min foot pause, so they stay with the same route if it
        // resumes.
        if (state == State.Walking || state == State.PendingCloseWalking) {
            routeDetectorSteps += 1
        }
        onStepDetected()
    }

    /**
     * Delta desde TYPE_STEP_COUNTER: suma [delta] al acumulador de la ruta si
     * estamos a pie y alimenta el disparador de Idle.
     */
    private fun onCounterSteps(delta: Int) {
        // A zero delta adds no steps and feeds no trigger.
        if (delta <= 0) return
        if (state == State.Walking || state == State.PendingCloseWalking) {
            routeCounterSteps += delta
        }
        // Alimenta el disparador con pasos sintéticos equivalentes (hasta lote de 100)
        val coerced = delta.coerceAtMost(100)
        repeat(coerced) { onStepDetected() }
    }

    /**
     * Each detected step lands here. While idle: if ≥ [STEPS_IDLE_TRIGGER] steps fall
     * inside the last [STEPS_IDLE_WINDOW_MS], open a walking trip.
     */
    private fun onStepDetected() {
        val now = System.currentTimeMillis()
        when (state) {
            State.Idle -> {
                synchronized(recentStepTimes) {
                    recentStepTimes.addLast(now)
                    val cutoff = now - STEPS_IDLE_WINDOW_MS
                    while (recentStepTimes.isNotEmpty() && recentStepTimes.first() < cutoff) {
                        recentStepTimes.removeFirst()
                    }
                    if (recentStepTimes.size >= STEPS_IDLE_TRIGGER) {
                        // Clear after firing, so the next trigger needs 8 new steps rather than
                        // one more step on top of the old ones.
                        recentStepTimes.clear()
                        // Fire only if still idle and outside the post-exit cooldown.
                        mainHandler.post {
                            if (state == State.Idle &&
                                System.currentTimeMillis() - lastWalkingExitMs >= ENTER_COOLDOWN_MS
                            ) {
                                enterWalking()
                            }
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Passive location listener: while idle, opens a vehicle trip when
     * [PASSIVE_VEHICLE_HITS_TO_TRIGGER] fixes above [VEHICLE_SPEED_MS] (~25 km/h)
     * arrive inside a 30 s window, even without AR transitions.
     */
    private fun startPassiveLocationListener() {
        if (!hasFineLocationPermission()) return
        // Passive priority only receives fixes requested by others. The 15 s interval is a hint,
        // and updates come no faster than 5 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_PASSIVE, 15_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .setWaitForAccurateLocation(false)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // Passive fixes also refresh lastFixMs in any state. Fixes requested by other apps
                // therefore keep the watchdog's no-fix timer fresh during a trip.
                lastFixMs = System.currentTimeMillis()
                // Fixes without speed, or whose speed error is above 2 m/s, never count toward the
                // passive vehicle trigger.
                if (!loc.hasSpeed()) return
                if (loc.hasSpeedAccuracy() &&
                    loc.speedAccuracyMetersPerSecond > PASSIVE_MIN_SPEED_ACCURACY_MS) {
                    return
                }
                // Only act while idle.
                if (state != State.Idle) return
                // 7 m/s × 3.6 = 25.2 km/h. Two such fixes within 30 s open a vehicle trip.
                if (loc.speed < VEHICLE_SPEED_MS) return
                val now = System.currentTimeMillis()
                // Honor the post-exit cooldown.
                if (now - lastVehicleExitMs < ENTER_COOLDOWN_MS) return
                synchronized(passiveHighSpeedTimes) {
                    passiveHighSpeedTimes.addLast(now)
                    val cutoff = now - PASSIVE_VEHICLE_WINDOW_MS
                    while (passiveHighSpeedTimes.isNotEmpty() &&
                        passiveHighSpeedTimes.first() < cutoff) {
                        passiveHighSpeedTimes.removeFirst()
                    }
                    // This return exits onLocationResult, so only the hit that reaches the
                    // threshold posts enterVehicle.
                    if (passiveHighSpeedTimes.size < PASSIVE_VEHICLE_HITS_TO_TRIGGER) return
                    passiveHighSpeedTimes.clear()
                }
                mainHandler.post {
                    // Re-check: the state may have changed between callback and dispatch.
                    if (state == State.Idle &&
                        System.currentTimeMillis() - lastVehicleExitMs >= ENTER_COOLDOWN_MS) {
                        enterVehicle()
                    }
                }
            }
        }
        passiveCallback = callback
        try {
            // Without permission the request is skipped silently, and the callback reference stays
            // set.
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
        }
    }

    private fun stopPassiveLocationListener() {
        passiveCallback?.let { fused.removeLocationUpdates(it) }
        passiveCallback = null
    }

    /** Refresca el registro en el backend con la versión instalada. */
    private fun refreshRegistrationWithVersion() {
        scope.launch {
            CercaIdentityStore.registerWithVersion(this@DetectionService)
        }
    }

    /** Arranca/apaga el ciclo de compartir ubicación según el toggle. */
    private fun observeShareLocationToggle() {
        scope.launch {
            // Each toggle change cancels the running loop before a new one may start.
            ShareLocationStore.enabled.collect { on ->
                locationShareJob?.cancel()
                locationShareJob = null
                if (on) locationShareJob = launchLocationShareLoop()
            }
        }
    }

    private fun queueOffline(loc: Location) {
        // Dedupe por timestamp del fix.
        if (offlineTrail.lastOrNull()?.t == loc.time) return
        offlineTrail.addLast(
            CercaApi.TrailPoint(
                lat = loc.latitude, lng = loc.longitude, t = loc.time,
                speed = if (loc.hasSpeed()) loc.speed else null
            )
        )
        // The queue keeps the newest 720 points. At 10 s per moving attempt that covers about 2
        // hours.
        while (offlineTrail.size > 720) offlineTrail.removeFirst()
    }

    private var locationShareJob: Job? = null

    /**
     * Ciclo de compartir ubicación: cada 10 s mientras hay movimiento o SOS activo,
     * cada 60 s en otro caso; 30 s tras un error o sin ubicación.
     */
    private fun launchLocationShareLoop(): Job = scope.launch {
        while (isActive) {
            runCatching {
                val id = CercaIdentityStore.identity.value
                if (id == null || !id.registered || id.token.isBlank()) {
                    // Without a registered identity, wait 60 s and try again.
                    kotlinx.coroutines.delay(60_000L); return@runCatching
                }
                val anchor = currentLocationForShare() ?: run {
                    kotlinx.coroutines.delay(30_000L); return@runCatching
                }
                // Only InVehicle and Walking count as moving. The pending-close states share every
                // 60 s and do not queue failed fixes.
                val anchored = state == State.InVehicle || state == State.Walking
                val level = runCatching {
                    val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
                    bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                }.getOrNull()?.takeIf { it in 0..100 }
                val charging = runCatching {
                    (getSystemService(BATTERY_SERVICE) as BatteryManager).isCharging
                }.getOrNull()
                val activity = when (state) {
                    State.InVehicle, State.PendingCloseVehicle -> CercaApi.Activity.Vehicle
                    State.Walking, State.PendingCloseWalking -> CercaApi.Activity.Walking
                    State.Idle -> CercaApi.Activity.Still
                }
                val api = CercaApi(token = id.token)
                // Points queued by earlier failed sends go along with this one.
                val trail: List<CercaApi.TrailPoint> = offlineTrail.toList()
                val speedMs: Float? = if (anchor.hasSpeed()) anchor.speed else null
                val look = activeVehicleLook()
                // The fix bearing is only used above 1 m/s; otherwise a vehicle keeps
                // its last shared bearing.
                val bearing: Float? = when {
                    anchor.hasBearing() && anchor.hasSpeed() && anchor.speed > 1.0f -> {
                        lastShareBearing = anchor.bearing; anchor.bearing
                    }
                    activity == CercaApi.Activity.Vehicle -> lastShareBearing
                    anchor.hasBearing() -> anchor.bearing
                    else -> null
                }
                val update = CercaApi.LocationUpdate(
                    lat = anchor.latitude, lng = anchor.longitude,
                    horizontalAccuracy = if (anchor.hasAccuracy()) anchor.accuracy else null,
                    speedMs = speedMs,
                    battery = level,
                    motionActive = anchored,
                    bearing = bearing,
                    activity = activity,
                    vehicleLook = look,
                    trail = trail,
                    charging = charging
                )
                val ok = api.updateLocation(update).isSuccess
                // Drop exactly the points that were sent. Only this loop adds to offlineTrail, so
                // nothing was queued during the send.
                if (ok) repeat(trail.size) { offlineTrail.removeFirstOrNull() }
                // While moving, a failed send keeps the point for the next attempt.
                if (!ok && anchored) queueOffline(anchor)
                kotlinx.coroutines.delay(
                    if (!anchored && !SosManager.isActive()) 60_000L else 10_000L
                )
            }.onFailure { kotlinx.coroutines.delay(30_000L) }
        }
    }

    private suspend fun currentLocationForShare(): Location? {
        // 1) Last accepted route fix, if younger than 5 min.
        lastGoodLocation?.let { fresh ->
            if (System.currentTimeMillis() - fresh.time < 300_000L) {
                return fresh
            }
        }
        // 2) Otherwise the fused last location, passed through LocationAnchor.
        if (!hasFineLocationPermission()) return null
        val seed = try {
            suspendCancellableCoroutine<Location?> { cont ->
                fused.lastLocation
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            }
        } catch (_: Exception) {
            null
        }
        // Fused last location can be null; it goes through LocationAnchor with the still flag set
        // only while Idle.
        return seed?.let { LocationAnchor.filter(this, it, state == State.Idle) }
    }

    private var updateCheckJob: Job? = null

    /**
     * Comprueba actualizaciones cada 6 h y fija/borra el badge si hay versión
     * nueva. Los fallos se ignoran (el badge queda como estaba).
     */
    private fun startPeriodicUpdateCheck() {
        updateCheckJob?.cancel()
        updateCheckJob = scope.launch {
            // Not at boot; first check at T+6 h.
            delay(21_600_000L)
            while (isActive) {
                runCatching {
                    UpdateChecker.fetch().onSuccess { res ->
                        UpdateBadgeState.set(this@DetectionService, res.isNewer)
                    }
                }
                delay(21_600_000L)
            }
        }
    }

    /**
     * Polls the backend every minute for pending rings and rings for the first one.
     * Skipped while the identity isn't registered.
     */
    private fun startRingPolling() {
        ringPollJob?.cancel()
        ringPollJob = scope.launch {
            while (isActive) {
                runCatching {
                    val id = CercaIdentityStore.identity.value
                    if (id == null || !id.registered || id.token.isBlank()) {
                        return@runCatching
                    }
                    val api = CercaApi(token = id.token)
                    // Only the first pending ring is played on each one-minute poll.
                    api.ringPending().onSuccess { rings ->
                        rings.firstOrNull()?.also { ring ->
                            RingHelper.ringNow(
                                this@DetectionService, ring.fromDisplayName
                            )
                        }
                    }
                }
                delay(60_000L)
            }
        }
    }

    // === Lifecycle ==================================================

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground must be re-established on every start command. If it fails, START_NOT_STICKY
        // stops the system from restarting the service.
        if (!startForegroundSafely()) return START_NOT_STICKY
        val action = intent?.action
        if (action == ACTION_START) {
            registerTransitions()
            return START_STICKY
        }
        if (action == ACTION_TRANSITION && intent != null) {
            // A missing activity type of -1 matches no branch in handleTransition.
            val activityType = intent.getIntExtra(EXTRA_ACTIVITY_TYPE, -1)
            val transitionType = intent.getIntExtra(EXTRA_TRANSITION_TYPE, -1)
            handleTransition(activityType, transitionType)
            return START_STICKY
        }
        return START_STICKY
    }

    private fun registerTransitions() {
        if (!hasActivityRecognitionPermission()) return
        // Enter and exit for six activity types gives 12 transitions.
        val entries = buildList {
            addAll(pairEnterExit(DetectedActivity.IN_VEHICLE))
            addAll(pairEnterExit(DetectedActivity.ON_FOOT))
            addAll(pairEnterExit(DetectedActivity.WALKING))
            addAll(pairEnterExit(DetectedActivity.ON_BICYCLE))
            addAll(pairEnterExit(DetectedActivity.RUNNING))
            addAll(pairEnterExit(DetectedActivity.STILL))
        }
        val request = ActivityTransitionRequest(entries)
        val intent = Intent(this, ActivityTransitionReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across registrations.
        // It is mutable because the transition result is filled into the intent.
        val pi = PendingIntent.getBroadcast(
            this,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        recognition.requestActivityTransitionUpdates(request, pi)
    }

    private fun pairEnterExit(activity: Int): List<ActivityTransition> = listOf(
        ActivityTransition.Builder()
            .setActivityType(activity)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build(),
        ActivityTransition.Builder()
            .setActivityType(activity)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .build()
    )

    private fun handleTransition(activityType: Int, transitionType: Int) {
        if (DetectionPauseStore.isPaused(this)) return
        // Any transition type other than enter, including the -1 default, is treated as an exit.
        val isEnter = transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
        when (activityType) {
            // IN_VEHICLE enter → open vehicle trip (closing any walking trip).
            // IN_VEHICLE exit → arm PendingCloseVehicle (3 min to catch a light stop).
            DetectedActivity.IN_VEHICLE -> if (isEnter) enterVehicle() else exitVehicle()

            // Cycling uses the walking states and timers, with its own route mode.
            DetectedActivity.ON_BICYCLE ->
                if (isEnter) enterWalking(ROUTE_MODE_CYCLING) else exitWalking()

            // WALKING / ON_FOOT enter → open walking trip.
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING ->
                if (isEnter) enterWalking(ROUTE_MODE_WALKING) else exitWalking()

            // Still: arm the pending close of the active trip.
            DetectedActivity.STILL -> if (isEnter) {
                when (state) {
                    State.Walking -> exitWalking()
                    State.InVehicle -> exitVehicle()
                    else -> Unit
                }
            }

            DetectedActivity.RUNNING ->
                if (isEnter) enterWalking(ROUTE_MODE_RUNNING) else exitWalking()
        }
    }

    // === Vehicle trip ===============================================

    private fun enterVehicle() {
        when (state) {
            // Vehicle enter while walking: close the walking trip immediately.
            State.Walking -> closeRouteNowInternal(saveParking = false)
            // Already in the 10-min PendingCloseWalking (foot pause): close the walking trip now.
            State.PendingCloseWalking -> {
                mainHandler.removeCallbacks(pendingCloseRunnable)
                finalizeCloseNow()
            }
            // Post-exit cooldown against a spurious enter right after closing; no trip while paused.
            State.Idle ->
                if (DetectionPauseStore.isPaused(this) ||
                    System.currentTimeMillis() - lastVehicleExitMs < ENTER_COOLDOWN_MS) return
            // Already in a vehicle: ignore.
            State.InVehicle -> return
            // Semáforo cortó la ventana en PendingCloseVehicle: retoma la misma ruta.
            State.PendingCloseVehicle -> {
                mainHandler.removeCallbacks(pendingCloseRunnable)
                setState(State.InVehicle)
                startFastLocationUpdates()
                startFlushJob()
                startWatchdog()
                return
            }
        }
        setState(State.InVehicle)
        lastRoutePoint = null
        routeDistanceM = 0.0
        routeDetectorSteps = 0
        routeCounterSteps = 0
        routeMovingMs = 0L
        // A failure to enqueue this work does not stop the trip from opening.
        runCatching { DestinoWorker.enqueue(applicationContext) }
        val seq = ++tripSeq
        scope.launch {
            refreshIgnoredPlacesSnapshot()
            val id = repo.startRoute(
                startedAt = System.currentTimeMillis(),
                mode = ROUTE_MODE_VEHICLE,
            )
            // Location updates start only after the route row exists, so appended points always
            // have a route id.
            adoptStartedRoute(seq, id, ::startFastLocationUpdates)
        }
    }

    /** IN_VEHICLE exit: re-entering within [VEHICLE_PENDING_CLOSE_MS] resumes the trip. */
    private fun exitVehicle() {
        // Only an active vehicle trip can be paused. A repeated exit does not re-arm the 3 min
        // timer.
        if (state != State.InVehicle) return
        stopLocationUpdates()
        setState(State.PendingCloseVehicle)
        // If ≥ 30 m were traversed, flush the buffered points and upload the route.
        val rid = currentRouteId
        // Routes shorter than 30 m are not uploaded at the pause. Buffered points still get
        // flushed at the final close.
        if (rid != null && routeDistanceM >= 30.0) {
            scope.launch {
                flushPointBuffer()
                RouteShareSync.enqueueUpload(this@DetectionService, rid)
            }
        }
        // Remove before posting, so only one pending-close timer is ever armed.
        mainHandler.removeCallbacks(pendingCloseRunnable)
        mainHandler.postDelayed(pendingCloseRunnable, VEHICLE_PENDING_CLOSE_MS)
    }

    // === Walking trip ===============================================

    private fun enterWalking(mode: String = ROUTE_MODE_WALKING) {
        // The mode is recorded before any early return. A running enter during a walking route
        // relabels that route, and later flushes and the close use the new label.
        currentActiveNonVehicleMode = mode
        when (state) {
            State.Walking -> return
            State.PendingCloseWalking -> {
                // Foot pause: resume the same walking route.
                mainHandler.removeCallbacks(pendingCloseRunnable)
                setState(State.Walking)
                startRouteLocationUpdates()
                startFlushJob()
                startWatchdog()
                return
            }
            // Idle: guarded by the post-exit cooldown and by the pause switch.
            State.Idle ->
                if (DetectionPauseStore.isPaused(this) ||
                    System.currentTimeMillis() - lastWalkingExitMs < ENTER_COOLDOWN_MS) return
            // Walking starts while the vehicle trip is still active: close it directly.
            State.InVehicle -> closeRouteNowInternal(saveParking = true)
            // Vehicle pause: close the paused trip and start a fresh walking segment.
            State.PendingCloseVehicle -> {
                mainHandler.removeCallbacks(pendingCloseRunnable)
                // finalizeCloseNow returns to Idle, then the code below opens a new walking route.
                finalizeCloseNow()
            }
        }
        setState(State.Walking)
        lastRoutePoint = null
        routeDistanceM = 0.0
        routeDetectorSteps = 0
        routeCounterSteps = 0
        routeMovingMs = 0L

        val startMode = currentActiveNonVehicleMode
        val seq = ++tripSeq
        scope.launch {
            refreshIgnoredPlacesSnapshot()
            val id = repo.startRoute(
                startedAt = System.currentTimeMillis(),
                mode = startMode,
            )
            adoptStartedRoute(seq, id, ::startRouteLocationUpdates)
        }
    }

    /**
     * WALKING exit arms the 10-minute timer before the walking route is closed.
     * Distinct from [exitVehicle] (which uses VEHICLE_PENDING_CLOSE_MS = 3 min).
     */
    private fun exitWalking() {
        // Only an active walking trip can be paused. A repeated exit does not re-arm the 10 min
        // timer.
        if (state != State.Walking) return
        stopLocationUpdates()
        setState(State.PendingCloseWalking)
        // Flush points already buffered and upload the route if ≥ 30 m.
        val rid = currentRouteId
        if (rid != null && routeDistanceM >= 30.0) {
            scope.launch {
                flushPointBuffer()
                RouteShareSync.enqueueUpload(this@DetectionService, rid)
            }
        }
        mainHandler.removeCallbacks(pendingCloseRunnable)
        mainHandler.postDelayed(pendingCloseRunnable, WALKING_PENDING_CLOSE_MS)
    }

    /** Vencida la tolerancia de PendingClose: cierra la ruta pendiente. */
    private fun finalizePendingClose() {
        when (state) {
            // Foot routes never save a parking; a paused vehicle route does.
            State.PendingCloseWalking -> closeRouteNowInternal(saveParking = false)
            State.PendingCloseVehicle -> closeRouteNowInternal(saveParking = true)
            else -> Unit
        }
    }

    /** Closes the current route right away; vehicle routes may save a parking. */
    private fun finalizeCloseNow() {
        when (state) {
            State.Walking, State.PendingCloseWalking -> closeRouteNowInternal(saveParking = false)
            State.InVehicle, State.PendingCloseVehicle -> closeRouteNowInternal(saveParking = true)
            else -> Unit
        }
    }

    /**
     * Takes the route row that startRoute returned as the current one and starts its location
     * updates, flush and watchdog, unless the trip was closed or replaced meanwhile; then the
     * row is deleted.
     */
    private suspend fun adoptStartedRoute(seq: Int, id: Long?, startUpdates: () -> Unit) {
        val opened = withContext(Dispatchers.Main.immediate) {
            if (tripSeq != seq) return@withContext false
            currentRouteId = id
            startUpdates()
            startFlushJob()
            startWatchdog()
            true
        }
        if (!opened) id?.let { repo.deleteRoute(it) }
    }

    /** Cierra la ruta activa: vuelve a Idle, guarda el aparcamiento si procede y cierra la ruta en la base de datos. */
    private fun closeRouteNowInternal(saveParking: Boolean) {
        // Snapshot every per-route value before resetting it: the coroutine launched below runs
        // after the reset, so it must not read the live fields.
        val anchor = lastGoodLocation
        val routeId = currentRouteId
        val distanceSnapshot = routeDistanceM
        val stepsSnapshot = routeDetectorSteps
        val counterSnapshot = routeCounterSteps
        val movingSnapshot = routeMovingMs

        val exitMs = System.currentTimeMillis()
        // saveParking also marks the route as a vehicle route. It decides which cooldown timestamp
        // this close starts.
        if (saveParking) lastVehicleExitMs = exitMs else lastWalkingExitMs = exitMs
        setState(State.Idle)
        tripSeq++

        currentRouteId = null
        lastRoutePoint = null
        routeDistanceM = 0.0
        routeDetectorSteps = 0
        routeCounterSteps = 0
        routeMovingMs = 0L

        stopLocationUpdates()
        stopFlushJob()
        stopWatchdog()

        // A parking is saved only for vehicle routes of at least 300 m that have a last good fix.
        if (saveParking && anchor != null && distanceSnapshot >= PARKING_MIN_DISTANCE_M) {
            savePark(anchor)
        }

        if (routeId != null) scope.launch {
            // Buffered points already carry their own routeId, so they land on the closed route.
            // currentRouteId is already null here, so the live progress update inside the flush is
            // skipped and closeRoute writes the final aggregates.
            flushPointBuffer()
            val routeMode = if (saveParking) ROUTE_MODE_VEHICLE else currentActiveNonVehicleMode
            if (saveParking) {
                repo.closeRoute(
                    routeId = routeId,
                    endedAt = System.currentTimeMillis(),
                    distanceM = distanceSnapshot,
                    steps = 0,
                    movingMs = movingSnapshot,
                    mode = routeMode,
                )
            } else {
                // Non-vehicle routes: reconcile detector and counter steps using the
                // profile stride, the calibrated stride or the estimated one.
                val profile = repo.getUserProfile()
                // Stride comes from the profile value if positive, then the calibrated stride,
                // then the estimate from the profile.
                val baseStride = profile?.stepLengthM?.takeIf { it > 0f }?.toDouble()
                    ?: StepsReconciler.calibratedStride(this@DetectionService)
                    ?: FitCalculator.stepLengthM(profile).toDouble()
                val result = StepsReconciler.reconcile(
                    detector = stepsSnapshot,
                    counter = counterSnapshot,
                    distanceM = distanceSnapshot,
                    mode = routeMode,
                    strideM = baseStride,
                )
                result.strideSample?.let { StepsReconciler.addSample(this@DetectionService, it) }
                repo.closeRoute(
                    routeId = routeId,
                    endedAt = System.currentTimeMillis(),
                    distanceM = distanceSnapshot,
                    steps = result.steps,
                    movingMs = movingSnapshot,
                    mode = routeMode,
                    rawDetector = stepsSnapshot,
                    rawCounter = counterSnapshot,
                    stepSource = result.source,
                )
            }
            // Vehicle trips of at least 1 km add their kilometres to a car.
            if (saveParking && distanceSnapshot >= 1000.0) {
                // Whole kilometres, rounded half up: 2.4 km gives 2 and 2.5 km gives 3. Trips
                // under 1 km add nothing.
                val deltaKm = Math.round(distanceSnapshot / 1000.0).toInt().coerceAtLeast(1)
                TripCarAssigner.onVehicleTrip(this@DetectionService, routeId, deltaKm)
            }

            // Routes without points are deleted.
            val pointCount = repo.countPoints(routeId)
            // A route with no stored points is deleted and gets no Health Connect session,
            // thumbnail or upload.
            if (pointCount == 0) {
                repo.deleteRoute(routeId)
                return@launch
            }
            // Write the closed route to Health Connect.
            repo.routeById(routeId)?.let { HealthConnectManager.writeExerciseSession(this@DetectionService, it) }
            RouteThumbnailGenerator.enqueue(this@DetectionService, routeId)
            RouteShareSync.enqueueUpload(this@DetectionService, routeId)
        }
    }

    // === Location updates ===========================================

    /**
     * Track during [State.InVehicle]:
     *  • balanced-power priority, interval 5 s (min 3 s).
     *  • minDistance: [DEDUP_MIN_METERS_VEHICLE] (20 m).
     *  • waitForAccurate=false.
     */
    private fun startFastLocationUpdates() {
        // Stopping first keeps at most one route location callback registered.
        stopLocationUpdates()
        if (!hasFineLocationPermission()) return
        val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(3_000L)
            .setMinUpdateDistanceMeters(DEDUP_MIN_METERS_VEHICLE)
            .setWaitForAccurateLocation(false)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                lastFixMs = System.currentTimeMillis()
                if (!isAcceptablePoint(loc)) return
                lastGoodLocation = loc
                // Fixes reaching this line are within 25 m or carry no accuracy value. Only those
                // with an accuracy value feed LocationAnchor.
                if (loc.hasAccuracy() && loc.accuracy <= 30f) LocationAnchor.filter(this@DetectionService, loc, false)
                appendRoutePoint(loc)
            }
        }
        locationCallback = callback
        try {
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
        }
    }

    /**
     * Track while [State.Walking]:
     *  • high-accuracy priority, interval 6 s (min 3 s).
     *  • distance [DEDUP_MIN_METERS_WALKING] (5 m).
     */
    private fun startRouteLocationUpdates() {
        stopLocationUpdates()
        if (!hasFineLocationPermission()) return
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 6_000L)
            .setMinUpdateIntervalMillis(3_000L)
            .setMinUpdateDistanceMeters(DEDUP_MIN_METERS_WALKING)
            .setWaitForAccurateLocation(false)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                lastFixMs = System.currentTimeMillis()
                if (!isAcceptablePoint(loc)) return
                lastGoodLocation = loc
                if (loc.hasAccuracy() && loc.accuracy <= 30f) LocationAnchor.filter(this@DetectionService, loc, false)
                appendRoutePoint(loc)
            }
        }
        locationCallback = callback
        try {
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
        }
    }

    /**
     * Filtro de calidad para puntos del trayecto: rechaza fixes con precisión
     * peor que 25 m y saltos imposibles respecto al último punto.
     */
    private fun isAcceptablePoint(loc: Location): Boolean {
        if (loc.hasAccuracy() && loc.accuracy > 25f) return false
        // The first point of a route is accepted after the accuracy check because there is nothing
        // to compare it with.
        val prev = lastRoutePoint ?: return true
        val dt = (loc.time - prev.time) / 1000.0
        // With equal or earlier timestamps no speed can be computed, so the point is accepted.
        if (dt <= 0.0) return true
        val results = FloatArray(1)
        Location.distanceBetween(prev.latitude, prev.longitude, loc.latitude, loc.longitude, results)
        // For example, 600 m in 10 s is 60 m/s, above the 55.5 m/s limit, so that fix is rejected.
        val speedMs = results[0] / dt
        // 55.5 m/s = 200 km/h — more than that between two fixes is a GPS jump.
        return speedMs <= 55.5
    }

    private fun stopLocationUpdates() {
        locationCallback?.let { fused.removeLocationUpdates(it) }
        locationCallback = null
    }

    private suspend fun refreshIgnoredPlacesSnapshot() {
        ignoredPlacesSnapshot = try {
            // Only places flagged ignoreParking are kept. A read error leaves an empty snapshot.
            repo.allPlaces().filter { it.ignoreParking }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // === Saving / persisting ========================================

    /**
     * Saves a parking at [anchor] unless it falls inside an ignore-parking place,
     * then posts the "parked" notification.
     */
    private fun savePark(anchor: Location) {
        val entity = ParkingEntity(
            0L,
            anchor.latitude,
            anchor.longitude,
            System.currentTimeMillis(),
            if (anchor.hasAccuracy()) anchor.accuracy else null,
        )
        scope.launch {
            // The database is read here rather than the per-route snapshot, so places edited
            // during the trip count.
            val ignoredPlaces = repo.allPlaces().filter { it.ignoreParking }
            val ignoring = PlaceGeofenceManager.placeContaining(ignoredPlaces, anchor.latitude, anchor.longitude)
            // Inside an ignore-parking place neither the parking nor the notification is produced.
            if (ignoring != null) return@launch
            repo.insertParking(entity)
            postParkedNotification()
        }
    }

    // === Route points ===============================================

    /**
     * Called while a trip is active. Skips points inside an ignore-parking place or
     * closer than the dedup distance to [lastRoutePoint], accumulates distance and
     * moving time, and buffers the point for the next [flushPointBuffer]. The speed
     * limit is only queried in a vehicle, at most every [SPEED_LIMIT_SAMPLE_MS].
     */
    private fun appendRoutePoint(loc: Location) {
        // Points that arrive with no open route are dropped.
        val routeId = currentRouteId ?: return
        // Se comprueba contra el snapshot en memoria, nunca contra la base de datos.
        if (ignoredPlacesSnapshot.isNotEmpty() &&
            PlaceGeofenceManager.placeContaining(ignoredPlacesSnapshot, loc.latitude, loc.longitude) != null) return

        val last = lastRoutePoint
        val minM = when (state) {
            State.InVehicle, State.PendingCloseVehicle -> DEDUP_MIN_METERS_VEHICLE
            else -> DEDUP_MIN_METERS_WALKING
        }
        if (last != null) {
            val results = FloatArray(1)
            Location.distanceBetween(
                last.latitude, last.longitude,
                loc.latitude, loc.longitude, results
            )
            val meters = results[0]
            // A point closer than minM is dropped without moving lastRoutePoint. Slow drift
            // therefore accumulates until it is minM away from the last kept point, and no
            // distance is lost.
            if (meters < minM) return
            routeDistanceM += meters
            // Moving time: count dt only for continuous segments (≤ MOVING_GAP_MS).
            val dt = loc.time - last.time
            // Only gaps of 1..30 000 ms count as moving. Points 45 s apart add distance but no
            // moving time, and timestamps that are equal or go backwards add nothing.
            if (dt in 1..MOVING_GAP_MS) routeMovingMs += dt
        }
        lastRoutePoint = loc

        val now = System.currentTimeMillis()
        // The speed limit is looked up only in a vehicle, at most once per 30 s. Errors leave it
        // null.
        val speedLimit: Int? = if ((state == State.InVehicle || state == State.PendingCloseVehicle) &&
            (now - lastSpeedLimitQueryMs) >= SPEED_LIMIT_SAMPLE_MS
        ) {
            lastSpeedLimitQueryMs = now
            try {
                SpeedLimitProvider.get(this, loc.latitude, loc.longitude)
            } catch (_: Exception) {
                null
            }
        } else null

        // recordedAt is the wall clock at append time, not loc.time. Moving time above uses the
        // fix times instead.
        val point = RoutePointEntity(
            routeId = routeId,
            lat = loc.latitude,
            lng = loc.longitude,
            timestamp = now,
            speedMs = if (loc.hasSpeed()) loc.speed else null,
            speedLimitKmh = speedLimit,
        )
        val shouldFlush = synchronized(pointBuffer) {
            pointBuffer.add(point)
            // The 20th buffered point triggers an immediate flush. Otherwise the 15 s flush job
            // writes them.
            pointBuffer.size >= FLUSH_MAX_BUFFER
        }
        // Flush inmediato si se llenó el buffer (fuera del lock).
        if (shouldFlush) scope.launch { flushPointBuffer() }
    }

    /**
     * Bulk-insert buffered points, then update the aggregates of the active route
     * (distance, step count, moving time).
     */
    private suspend fun flushPointBuffer() {
        // Copy and clear under the lock, so fixes arriving during the database insert keep
        // buffering instead of being lost or inserted twice.
        val snapshot: List<RoutePointEntity> = synchronized(pointBuffer) {
            if (pointBuffer.isEmpty()) return@synchronized emptyList()
            val copy = ArrayList(pointBuffer)
            pointBuffer.clear()
            copy
        }
        try {
            if (snapshot.isNotEmpty()) repo.addRoutePoints(snapshot)
        } catch (_: Exception) {
            // If the insert fails, the copied points are not put back in the buffer and the route
            // aggregates are not updated on this pass.
            return
        }
        val routeId = currentRouteId ?: return
        // No progress is written until the route has some distance.
        if (routeDistanceM <= 0.0) return
        // Live aggregates; steps are max(detector, counter) on foot and 0 in a vehicle.
        val isActiveVehicle = state == State.InVehicle || state == State.PendingCloseVehicle
        runCatching {
            if (isActiveVehicle) {
                repo.updateRouteProgress(
                    routeId = routeId,
                    distanceM = routeDistanceM,
                    steps = 0,
                    movingMs = routeMovingMs,
                    mode = ROUTE_MODE_VEHICLE,
                )
            } else {
                // Live step count is the larger of the two sources. The reconciled figure replaces
                // it at close.
                val liveSteps = maxOf(routeDetectorSteps, routeCounterSteps)
                repo.updateRouteProgress(
                    routeId = routeId,
                    distanceM = routeDistanceM,
                    steps = liveSteps,
                    movingMs = routeMovingMs,
                    mode = currentActiveNonVehicleMode,
                )
            }
        }
    }

    private fun startFlushJob() {
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                kotlinx.coroutines.delay(FLUSH_INTERVAL_MS)
                flushPointBuffer()
            }
        }
    }

    private fun stopFlushJob() {
        flushJob?.cancel()
        flushJob = null
    }

    // === Route watchdog =============================================

    /**
     * Ends an active route that looks stuck: a vehicle route older than
     * [VEHICLE_STUCK_MS] averaging under 3 km/h, a walking route older than
     * [WALKING_STUCK_MS] averaging under 1 km/h, or either one without a GPS fix
     * for [NO_FIX_STUCK_MS]. Checked every minute.
     */
    private var watchdogJob: Job? = null

    private fun startWatchdog() {
        watchdogJob?.cancel()
        // Elapsed time restarts on every start, including a resume from a pending-close state, so
        // average speed covers only the current segment.
        stateEnteredMs = System.currentTimeMillis()
        // lastFixMs is reset so the no-fix timer starts fresh for this segment.
        lastFixMs = System.currentTimeMillis()
        watchdogJob = scope.launch {
            // First check after 1 min, then every 1 min while the route is live.
            kotlinx.coroutines.delay(60_000L)
            while (isActive) {
                val now = System.currentTimeMillis()
                val elapsed = now - stateEnteredMs
                val msSinceFix = now - lastFixMs
                // For example, 200 m in 5 min is 2.4 km/h, under 3 km/h, so a vehicle route is
                // treated as stuck after 5 min.
                val avgKmh = if (elapsed > 0L) {
                    (routeDistanceM / 1000.0) / (elapsed / 3_600_000.0)
                } else 0.0
                // Pending-close states are never judged stuck; their own timers close them.
                val stuck = when (state) {
                    State.InVehicle -> (elapsed > VEHICLE_STUCK_MS && avgKmh < 3.0) ||
                        (elapsed > NO_FIX_STUCK_MS && msSinceFix > NO_FIX_STUCK_MS)
                    State.Walking -> (elapsed > WALKING_STUCK_MS && avgKmh < 1.0) ||
                        (elapsed > NO_FIX_STUCK_MS && msSinceFix > NO_FIX_STUCK_MS)
                    else -> false
                }
                if (stuck) {
                    // Switch to Main: the state machine is normally driven from the Main thread.
                    withContext(Dispatchers.Main.immediate) {
                        when (state) {
                            State.InVehicle -> exitVehicle()
                            State.Walking -> exitWalking()
                            else -> Unit
                        }
                    }
                    // The watchdog stops after one trigger; a resume starts it again.
                    return@launch
                }
                kotlinx.coroutines.delay(60_000L)
            }
        }
    }

    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    // === Persistent notification ====================================

    private fun buildServiceNotification(): Notification {
        // Request codes 0, 2 and the parked notification's 1 keep the three PendingIntents from
        // overwriting each other.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mapIntent = PendingIntent.getActivity(
            this, 2,
            Intent(this, MapActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "parking_service")
            .setContentTitle(getString(R.string.notif_service_title))
            .setContentText(getString(R.string.notif_service_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openIntent)
            .addAction(
                android.R.drawable.ic_dialog_map,
                getString(R.string.action_view_map),
                mapIntent
            )
            .build()
    }

    private fun postParkedNotification() {
        val notif = NotificationCompat.Builder(this, "parking_events")
            .setContentTitle(getString(R.string.notif_parked_title))
            .setContentText("Ubicación guardada")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 1,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
        try {
            // Below API 33 no runtime notification permission exists, so posting needs no check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < 33
            ) {
                NotificationManagerCompat.from(this).notify(1002, notif)
            }
        } catch (_: SecurityException) {
        }
    }

    // === Permissions ================================================

    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun hasActivityRecognitionPermission(): Boolean {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29.
        if (Build.VERSION.SDK_INT < 29) return true
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // === Cleanup ====================================================

    override fun onDestroy() {
        flightDay?.stop()
        mainHandler.removeCallbacks(pendingCloseRunnable)
        stopLocationUpdates()
        stopPassiveLocationListener()
        stopStepDetector()
        scope.cancel()
        super.onDestroy()
    }

    /** Body and paint (lowercase) of the active car, or of the first one; null when
     *  there is no car or reading them fails. */
    private fun activeVehicleLook(): Pair<String, String>? = runCatching {
        // The active car is used if there is one; otherwise the first car.
        val cars = TripCarAssigner.allCars(this)
        (cars.firstOrNull { it.vehicle.isActive } ?: cars.firstOrNull())?.vehicle
            ?.let { it.body.name.lowercase() to it.paint.name.lowercase() }
    }.getOrNull()
}
