package com.pelrolin.cerca.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Reconciliador de fuentes de pasos.
 *
 * Hay dos fuentes de pasos: el DETECTOR de pisada y el CONTADOR.
 *
 * Reconciliación:
 * 1) contador ~ detector (±5 %) → cuenta real → gana el contador.
 * 2) divergencia → manda la fuente que cuenta más.
 * 3) camina con GPS y los sensores cuentan MENOS del 50 % de lo que
 *    la distancia calibrada predice → se rellena con distancia/zancada.
 *    Fuente "gps".
 * 4) calibración continua: cada intervalo que camina con GPS sólido y
 *    con ambas fuentes de acuerdo da una muestra de zancada; las
 *    muestras se combinan en una media exponencial.
 */
object StepsReconciler {

    const val SOURCE_SENSORS = "sensores"
    const val SOURCE_DETECTOR = "detector"
    const val SOURCE_COUNTER = "contador"
    const val SOURCE_GPS = "gps"

    private const val AGREE_TOLERANCE = 0.05
    private const val SENSOR_FAIL_RATIO = 0.5
    private const val GPS_FILL_MIN_M = 300.0
    private const val CALIB_MIN_M = 500.0
    private const val CALIB_RATIO_MIN = 0.75
    private const val CALIB_RATIO_MAX = 1.33
    private const val STRIDE_MIN = 0.45
    private const val STRIDE_MAX = 1.10
    private const val CALIB_MIN_SAMPLES = 3

    private const val PREFS = "cerca_stride"
    private const val KEY_STRIDE = "stride_m"
    private const val KEY_SAMPLES = "samples"

    data class Result(val steps: Int, val source: String, val strideSample: Double?)

    fun reconcile(
        detector: Int, counter: Int, distanceM: Double,
        mode: String?, strideM: Double,
    ): Result {
        /**
         * A null mode counts as walking, so GPS fill and calibration still run.
         */
        val walking = mode == null || mode == "walking"
        val high = maxOf(detector, counter)
        /**
         * Counts agree when the gap is at most 5 % of the higher count. For example, detector 1000
         * and counter 960 give 40/1000 = 0.04, so they agree. When high is 0 the division is never
         * reached.
         */
        val agree = high > 0 && (high - minOf(detector, counter)).toDouble() / high <= AGREE_TOLERANCE

        var steps: Int
        var source: String
        when {
            high == 0 -> { steps = 0; source = SOURCE_SENSORS }
            agree -> { steps = counter; source = SOURCE_SENSORS }
            counter >= detector -> { steps = counter; source = SOURCE_COUNTER }
            else -> { steps = high; source = SOURCE_DETECTOR }
        }

        // Los sensores quedaron muy por debajo de lo que el GPS prueba que se
        // caminó: se rellena desde la distancia (paso calibrado).
        if (walking && distanceM >= GPS_FILL_MIN_M && strideM > 0.0) {
            val fromGps = distanceM / strideM
            // GPS fill applies only when the sensors reach under half the GPS estimate. For
            // example, 800 m at a 0.75 m stride predicts 1066.7 steps, so any count below 533.3 is
            // replaced by 1067.
            if (steps < fromGps * SENSOR_FAIL_RATIO) {
                steps = Math.round(fromGps).toInt()
                source = SOURCE_GPS
            }
        }

        // Calibración de la zancada: solo intervalos limpios y GPS sólido.
        var sample: Double? = null
        if (walking && agree && distanceM >= CALIB_MIN_M && strideM > 0.0) {
            // Agreement with high > 0 means counter is never 0 here, because a zero counter
            // against a nonzero detector differs by 100 %.
            val s = distanceM / counter
            val ratio = s / strideM
            // For example, 600 m over 800 steps gives 0.75 m. Against a current stride of 0.70 the
            // ratio is 1.07, which is inside both ranges.
            if (s in STRIDE_MIN..STRIDE_MAX && ratio in CALIB_RATIO_MIN..CALIB_RATIO_MAX) {
                sample = s
            }
        }
        return Result(steps, source, sample)
    }

    /** Zancada calibrada con la que convertir distancia GPS a pasos. */
    fun calibratedStride(context: Context): Double? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Below three samples the stored stride is not offered for GPS fill. rawStride returns it
        // regardless of the sample count.
        if (prefs.getInt(KEY_SAMPLES, 0) < CALIB_MIN_SAMPLES) return null
        return prefs.getFloat(KEY_STRIDE, 0f).toDouble().takeIf { it > 0.0 }
    }

    fun calibrationSamples(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SAMPLES, 0)

    fun rawStride(context: Context): Double? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getFloat(KEY_STRIDE, 0f).toDouble().takeIf { it > 0.0 }
    }

    fun addSample(context: Context, stride: Double) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val n = prefs.getInt(KEY_SAMPLES, 0)
        val old = prefs.getFloat(KEY_STRIDE, 0f).toDouble()
        // The new sample weighs 1/(n+1), floored at 0.2 from the fifth sample on. For example, old
        // 0.70 with n = 1 and a new 0.80 gives 0.75. The result is stored as a Float.
        val blended = if (n == 0 || old <= 0.0) stride
        else old * (1.0 - maxOf(1.0 / (n + 1), 0.2)) + stride * maxOf(1.0 / (n + 1), 0.2)
        prefs.edit().putFloat(KEY_STRIDE, blended.toFloat()).putInt(KEY_SAMPLES, n + 1).apply()
    }
}
