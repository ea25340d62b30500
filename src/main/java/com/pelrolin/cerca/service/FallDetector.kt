package com.pelrolin.cerca.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelrolin.cerca.ui.SafetyCheckActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * Detección de caídas y golpes con el acelerómetro:
 *
 *   1. CAÍDA: caída libre (≤0,35 g durante ≥200 ms), golpe (>2,7 g) en menos
 *      de 1,2 s y después el móvil quieto unos 8 s. Si vuelve a moverse, no
 *      era caída.
 *   2. GOLPE EN COCHE (crashDetection): impacto >5 g yendo en coche y, a los
 *      20 s, el coche parado según la última ubicación = posible accidente.
 *
 * En ambos casos abre la comprobación «¿Estás bien?» (SafetyCheckActivity).
 */
object FallDetector : SensorEventListener {

    private const val TAG = "FallDetector"
    private const val G = SensorManager.GRAVITY_EARTH

    // Fase 1 (caída física): caída libre ≥FREEFALL_MS y DESPUÉS un golpe > FALL_IMPACT_G
    // dentro de IMPACT_WINDOW_MS; luego quietud (desviación < STILL_MAX_DEV_G) durante
    // STILL_CHECK_MS.
    private const val FREEFALL_G = 0.35f
    private const val FREEFALL_MS = 200L
    private const val IMPACT_WINDOW_MS = 1200L
    private const val FALL_IMPACT_G = 2.7f
    private const val STILL_MAX_DEV_G = 0.15f
    private const val STILL_CHECK_MS = 8000L
    // Fase 2 (golpe en coche): golpe fuerte y, a los 20 s, velocidad por debajo de
    // STOPPED_MS (metros/segundo).
    private const val CRASH_G = 5f
    private const val CRASH_CONFIRM_MS = 20_000L
    private const val STOPPED_MS = 2f
    // Tras un aviso, 5 min de silencio.
    private const val COOLDOWN_MS = 300_000L

    @Volatile private var registered = false
    @Volatile private var lastTriggerMs = 0L
    @Volatile private var inVehicle = false
    private var crashPending = false

    private var freefallStart = 0L
    private var freefallEndMs = 0L
    private var stillSince = 0L
    private val stillSamples = ArrayList<Float>(512)
    private val handler = Handler(Looper.getMainLooper())
    private val scope = MainScope()
    @Volatile private var appCtx: Context? = null

    /**
     * Arranca la detección (registra el sensor solo si hay algo que vigilar:
     * caídas estando habilitado, o golpe ya en coche).
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        refresh(ctx)
    }

    /** Al entrar o salir del coche: activa o desactiva la fase de golpe en coche. */
    fun setInVehicle(ctx: Context, v: Boolean) {
        if (inVehicle == v) return
        inVehicle = v
        refresh(ctx)
    }

    /** Registra o quita el acelerómetro según fallDetection y la fase coche. */
    fun refresh(ctx: Context) {
        val c = ctx.applicationContext
        appCtx = c
        val want = SosManager.fallDetection(c) || (inVehicle && SosManager.crashDetection(c))
        val sm = c.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        if (want && !registered) {
            val s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            // registerListener returns false on failure, so registered stays false and the next
            // refresh tries again.
            registered = sm.registerListener(this, s,
                SensorManager.SENSOR_DELAY_GAME)
        } else if (!want && registered) {
            sm.unregisterListener(this)
            registered = false
            // Stop any in-progress stillness and free-fall timing.
            stillSince = 0L
            freefallStart = 0L
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        val ctx = appCtx ?: return
        val now = System.currentTimeMillis()
        // lastTriggerMs starts at 0, so the first events pass. During the 300,000 ms cooldown
        // every sample is dropped, so both the fall and crash checks stand still.
        if (now - lastTriggerMs < COOLDOWN_MS) return
        val x = e.values[0]
        val y = e.values[1]
        val z = e.values[2]
        // At rest the magnitude is about 9.81 m/s², which gives about 1 g. In free fall it is
        // close to 0 g.
        val gForce = sqrt(x * x + y * y + z * z) / G  // ~1 g en reposo

        // Fase 2: golpe muy fuerte en coche → a los 20 s se comprueba si se ha parado.
        if (inVehicle && !crashPending && gForce > CRASH_G && SosManager.crashDetection(ctx)) {
            // Only one confirmation is scheduled at a time. Further impacts are ignored until
            // confirmCrash clears the flag.
            crashPending = true
            Log.i(TAG, "golpe ${"%.1f".format(gForce)} g en coche: compruebo si se ha parado")
            handler.postDelayed({ confirmCrash(ctx) }, CRASH_CONFIRM_MS)
        }

        // The in-car impact check above runs even with fall detection off. Only the fall phases
        // depend on it.
        if (!SosManager.fallDetection(ctx)) return

        // ¿Se queda quieto tras el golpe?
        if (stillSince > 0L) {
            stillSamples.add(gForce)
            if (now - stillSince >= STILL_CHECK_MS) {
                val mean = stillSamples.average().toFloat()
                // This is the standard deviation of g-force over the window. Samples of 1.0 and
                // 1.2 give a mean of 1.1 and a deviation of 0.1, which is below 0.15, so the alert
                // fires.
                val dev = sqrt(stillSamples.map { (it - mean) * (it - mean) }.average()).toFloat()
                stillSince = 0L
                stillSamples.clear()
                if (dev < STILL_MAX_DEV_G) trigger(ctx, "fall")
                else Log.i(TAG, "golpe pero se mueve: no es caída")
            }
            // While stillness is being measured, free-fall tracking is suspended.
            return
        }

        // Fase 1: ¿caída libre (≈0 g sostenido)?
        if (gForce < FREEFALL_G) {
            if (freefallStart == 0L) freefallStart = now
        } else {
            // Free fall counts only if the low run lasted at least 200 ms. Its end is stamped at
            // the first sample of 0.35 g or more. That same sample can also be the impact below,
            // with a gap of 0.
            if (freefallStart > 0L && now - freefallStart >= FREEFALL_MS) freefallEndMs = now
            freefallStart = 0L
        }
        // Y justo después, ¿un golpe fuerte? → ha caído.
        if (freefallEndMs > 0L && now - freefallEndMs <= IMPACT_WINDOW_MS && gForce > FALL_IMPACT_G) {
            Log.i(TAG, "caída libre + golpe ${"%.1f".format(gForce)} g: miro si queda quieto")
            freefallEndMs = 0L
            stillSince = now
            stillSamples.clear()
        } else if (freefallEndMs > 0L && now - freefallEndMs > IMPACT_WINDOW_MS) {
            // After 1,200 ms with no impact, the free fall is forgotten.
            freefallEndMs = 0L
        }
    }

    /** Tras el golpe en coche: parado si la última ubicación es reciente y sin velocidad de marcha. */
    private fun confirmCrash(ctx: Context) {
        scope.launch {
            // The flag is cleared before the check, so a new impact can schedule another one.
            crashPending = false
            val loc = SosManager.lastLocation(ctx)
            // The car counts as stopped only with a fix from the last 60 s. A fix without speed
            // counts as stopped. No location means no alert.
            val stopped = loc != null && System.currentTimeMillis() - loc.time < 60_000 &&
                (!loc.hasSpeed() || loc.speed < STOPPED_MS)
            if (stopped) trigger(ctx, "crash") else Log.i(TAG, "el coche sigue en marcha: falsa alarma")
        }
    }

    /** Abre la comprobación «¿estás bien?» salvo si ya hay un SOS en marcha. */
    private fun trigger(ctx: Context, reason: String) {
        // When an SOS is already active, no cooldown is stamped, so detection keeps running.
        if (SosManager.isActive()) return
        lastTriggerMs = System.currentTimeMillis()
        SafetyCheckActivity.show(ctx, reason)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
