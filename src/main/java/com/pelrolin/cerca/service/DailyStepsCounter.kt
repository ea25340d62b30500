package com.pelrolin.cerca.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Contador diario de pasos a partir del sensor TYPE_STEP_COUNTER.
 *
 * El sensor de podómetro es un contador acumulativo desde el último
 * arranque, así que hay que restarle una base por día. El total publicado
 * en [steps] es el mayor entre el sensor y Health Connect.
 */
object DailyStepsCounter : SensorEventListener {

    private const val PREFS = "cerca_daily_steps"
    private const val KEY_DATE = "date"
    private const val KEY_BASELINE = "baseline_counter"
    private const val KEY_LAST_COUNTER = "last_counter"
    // Pasos del día acumulados antes de que el contador se reiniciara tras un reboot.
    private const val KEY_OFFSET = "offset_before_reboot"
    private const val KEY_LAST = "last_steps_today"
    private const val KEY_GOAL_REACHED_ON = "goal_reached_on"
    // Día anterior y sus pasos. Se rota solo el anterior.
    private const val KEY_PREV_DATE = "prev_date"
    private const val KEY_PREV_STEPS = "prev_steps"

    @Volatile private var appContext: Context? = null
    @Volatile private var registered = false
    @Volatile private var stepSensorWake: Sensor? = null
    @Volatile private var stepSensorNoWake: Sensor? = null

    private val _steps = MutableStateFlow(0)
    /** Pasos hoy, para animar la tarjeta. */
    val steps: StateFlow<Int> = _steps.asStateFlow()

    private val scope = MainScope()

    /**
     * Registra el listener del sensor de pasos una sola vez.
     */
    fun init(context: Context) {
        if (registered) return
        val ctx = context.applicationContext
        appContext = ctx
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return

        stepSensorWake = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER, true)
        stepSensorNoWake = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Each event carries the absolute counter, so getting readings from both sensors gives the
        // same total.
        val sensors = listOfNotNull(stepSensorWake, stepSensorNoWake)
        if (sensors.isEmpty()) return
        for (s in sensors) {
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
        }
        // This is set only after registering, so init can run again if no counter sensor was
        // found.
        registered = true
        // Instantánea de inmediato: la barra muestra el último valor conocido
        // del día sin esperar al sensor.
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = todayKey()
        val baseline = prefs.getFloat(KEY_BASELINE, -1f)
        // The snapshot is used only when a base was already set for today. Otherwise the stored
        // total belongs to another day.
        if (prefs.getString(KEY_DATE, null) == today && baseline >= 0f) {
            sensorToday = prefs.getInt(KEY_LAST, 0)
            valueDate = today
            publish()
        }
    }

    /** Relee Health Connect y el sensor para que la barra muestre el total real. */
    fun refresh(context: Context) {
        val ctx = context.applicationContext
        // Vuelca a la cola los pasos entregados en lote.
        (ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.flush(this)
        // Antes de leer nada: si cambió el día, el último valor pertenecía al
        // anterior.
        rollDay()
        scope.launch {
            val hc = withContext(Dispatchers.IO) {
                // If the read fails, the last published total stays in place.
                runCatching { HealthConnectManager.readTodaySteps(ctx) }.getOrNull()
            }
            if (hc != null) {
                // La lectura puede terminar ya pasada la medianoche.
                rollDay()
                hcToday = hc.toInt()
                publish()
                checkGoalReached(ctx, _steps.value)
            }
        }
    }

    // ── Evento del sensor ─────────────────────────────────────────────────

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        val ctx = appContext ?: return
        val counter = event.values[0]
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = todayKey()
        var date = prefs.getString(KEY_DATE, null)
        var baseline = prefs.getFloat(KEY_BASELINE, -1f)
        var offset = prefs.getInt(KEY_OFFSET, 0)

        if (date != today || baseline < 0f) {
            // Día nuevo, o primera lectura: fija la base.
            // - Con un valor anterior: el último valor asentado es la base
            //   del día siguiente; si el contador se reinició, la base es cero.
            // - Sin historial: la lectura actual queda como base.
            val last = prefs.getFloat(KEY_LAST_COUNTER, -1f)
            baseline = when {
                // Example: yesterday's last counter was 5000 and the first reading today is 5200,
                // so the base is 5000 and today starts at 200. Steps taken since that last event
                // count toward today.
                date == null || last < 0f -> counter
                counter >= last -> last
                else -> 0f
            }
            offset = 0
            // Rota el día actual al slot de "ayer" y borra el sello de meta
            // alcanzada.
            val yesterdaySteps = prefs.getInt(KEY_LAST, 0)
            prefs.edit()
                .putString(KEY_PREV_DATE, date)
                .putInt(KEY_PREV_STEPS, yesterdaySteps)
                .putString(KEY_DATE, today)
                .putFloat(KEY_BASELINE, baseline)
                .putInt(KEY_OFFSET, offset)
                .remove(KEY_GOAL_REACHED_ON)
                .apply()
        } else if (counter < prefs.getFloat(KEY_LAST_COUNTER, -1f)) {
            // El contador volvió a cero por un reinicio del teléfono: los pasos
            // hasta ese momento pasan al desfase y la base vuelve a cero.
            offset = prefs.getInt(KEY_LAST, 0)
            baseline = 0f
            prefs.edit().putFloat(KEY_BASELINE, baseline).putInt(KEY_OFFSET, offset).apply()
        }

        // The clamp keeps a counter just below the base from producing a negative day.
        val stepsToday = (counter - baseline).toInt().coerceAtLeast(0) + offset
        prefs.edit()
            .putInt(KEY_LAST, stepsToday)
            .putFloat(KEY_LAST_COUNTER, counter)
            .apply()

        // Rolling the day before storing the sensor value drops a Health Connect total left from
        // the previous day.
        rollDay()
        sensorToday = stepsToday
        publish()
        checkGoalReached(ctx, _steps.value)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ── Estado en memoria ─────────────────────────────────────────────────
    //
    // Se publica el mayor entre el sensor y Health Connect. Los dos valores
    // llevan el día al que pertenecen y se reinician con [rollDay] al cambiar
    // de día.

    @Volatile private var valueDate: String? = null
    @Volatile private var sensorToday = 0
    @Volatile private var hcToday = 0

    private fun rollDay() {
        val today = todayKey()
        if (valueDate != today) {
            valueDate = today
            sensorToday = 0
            hcToday = 0
        }
    }

    private fun publish() {
        // Both sources count the same steps, so the larger one is taken instead of their sum.
        _steps.value = maxOf(sensorToday, hcToday)
    }

    private fun checkGoalReached(context: Context, steps: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = todayKey()
        // This allows one notification per day. The stamp is removed when a new day's base is set.
        if (prefs.getString(KEY_GOAL_REACHED_ON, null) == today) return
        // This default must match the one in getCachedGoal.
        val goal = prefs.getInt("cached_goal", 10_000)
        if (steps < goal) return
        prefs.edit().putString(KEY_GOAL_REACHED_ON, today).apply()
        FitGoalNotifier.postGoalReached(context, steps, goal)
    }

    /** Pasos de un día concreto (`yyyy-MM-dd`) tal como los cuenta esta app,
     *  o null si no los tiene. Solo se conocen hoy y el día anterior. */
    fun stepsForDay(context: Context, day: String): Int? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (day == prefs.getString(KEY_DATE, null)) {
            // For today, the stored total can lag behind the value in memory, so the larger one is
            // returned.
            return if (day == todayKey()) maxOf(_steps.value, prefs.getInt(KEY_LAST, 0))
            else prefs.getInt(KEY_LAST, 0)
        }
        if (day == prefs.getString(KEY_PREV_DATE, null)) {
            return prefs.getInt(KEY_PREV_STEPS, 0)
        }
        return null
    }

    /** La meta diaria (pasos) guardada. */
    fun getCachedGoal(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("cached_goal", 10_000)

    /** Guarda la meta diaria para notificar al cumplirla. */
    fun setCachedGoal(context: Context, goal: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("cached_goal", goal).apply()
    }

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
