/*
 * Works out stride length from a walk: once location and activity-recognition permissions are
 * held, startCalibration zeroes the counters, registers the step detector and requests
 * high-accuracy location updates on the main looper. Each step event increments stepsCount, and
 * each accepted fix adds its distance from the previous accepted fix to distanceM. When distanceM
 * reaches 1000 m, finishOk stops both sources and, if enough steps were counted, returns distance
 * divided by steps, clamped to 0.3–1.5 m, as a float extra. stopUpdates also runs in onDestroy, so
 * closing the screen at any point releases the sensor and location callback.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R

/**
 * Calibración por kilómetro real: caminas hasta cumplir 1.000 m medidos
 * por GPS mientras cuentas pasos con el sensor del podómetro. El cociente
 * final (distancia / pasos), acotado entre 0,3 y 1,5 m, es la zancada que
 * se devuelve en [EXTRA_STEP_LENGTH_M].
 *
 * Se descartan los fixes de GPS con precisión peor que 20 m.
 */
class StepCalibrationActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var distanceLabel: TextView
    private lateinit var stepsLabel: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnStart: MaterialButton
    private lateinit var btnCancel: MaterialButton

    private var sensorManager: SensorManager? = null
    private var stepDetector: Sensor? = null
    private lateinit var fused: FusedLocationProviderClient
    private var locationCb: LocationCallback? = null
    private var stepsCount = 0
    private var distanceM = 0.0
    /**
     * Anchor for distance: it only moves when a jump is accepted, so several short moves add up
     * against it until they pass the threshold instead of being dropped.
     */
    private var lastFix: Location? = null
    private var running = false

    /**
     * A permission absent from grants, because it was already held and not requested, falls back
     * to its current status; both must be granted to start.
     */
    private val permsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if ((grants[Manifest.permission.ACCESS_FINE_LOCATION] ?: (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) &&
            (grants[Manifest.permission.ACTIVITY_RECOGNITION] ?: (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED))) {
            startCalibration()
        } else {
            Toast.makeText(this,
                "Necesitamos ubicación y reconocimiento de actividad para calibrar",
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_calibration)
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
        distanceLabel = findViewById(R.id.distance_label)
        stepsLabel = findViewById(R.id.steps_label)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        btnStart = findViewById(R.id.btn_start)
        btnCancel = findViewById(R.id.btn_cancel)
        fused = LocationServices.getFusedLocationProviderClient(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        stepDetector = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

        // Without a step detector the start button stays disabled, so calibration can never begin
        // on this device.
        if (stepDetector == null) {
            status.text = "Este móvil no tiene sensor de pasos. Estimaremos la zancada por tu altura."
            btnStart.isEnabled = false
        }

        // Only permissions not yet held are requested; if none are missing, calibration starts
        // immediately.
        btnStart.setOnClickListener {
            val needed = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACTIVITY_RECOGNITION)
            if (needed.isEmpty()) startCalibration()
            else permsLauncher.launch(needed.toTypedArray())
        }
        btnCancel.setOnClickListener { finish() }
    }

    private fun startCalibration() {
        running = true
        stepsCount = 0
        distanceM = 0.0
        lastFix = null
        btnStart.visibility = View.GONE
        btnCancel.visibility = View.VISIBLE
        status.text = "Camina normal — la app termina sola al llegar a 1 000 m"
        // Steps are counted only from this registration onward.
        stepDetector?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }

        // Targets a fix every 2 s, accepts them as often as every 1 s, and only when the position
        // has moved at least 2 m.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
            .setMinUpdateIntervalMillis(1000L)
            .setMinUpdateDistanceMeters(2f)
            .setWaitForAccurateLocation(false)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // Fixes that report no accuracy at all are kept.
                if (loc.hasAccuracy() && loc.accuracy > 20f) return // ignora fixes muy imprecisos
                val prev = lastFix
                if (prev != null) {
                    val out = FloatArray(1)
                    Location.distanceBetween(prev.latitude, prev.longitude, loc.latitude, loc.longitude, out)
                    // Example: a fix 1.2 m from the anchor is ignored and the anchor stays; a
                    // later fix 2.4 m from it adds 2.4 m.
                    if (out[0] > 1.5f) { // descarta saltos menores de 1,5 m
                        distanceM += out[0]
                        lastFix = loc
                        renderUi()
                        if (distanceM >= 1000) finishOk()
                    }
                } else {
                    // The first usable fix only sets the anchor and adds no distance.
                    lastFix = loc
                }
            }
        }
        try {
            fused.requestLocationUpdates(req, cb, mainLooper)
            // Stored only after the request succeeds, so stopUpdates removes only a registered
            // callback.
            locationCb = cb
        } catch (e: SecurityException) {
            Toast.makeText(this, "Sin permiso de ubicación", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            stepsCount++
            renderUi()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun renderUi() {
        distanceLabel.text = "${distanceM.toInt()} m / 1 000 m"
        stepsLabel.text = "$stepsCount pasos"
        // Progress tracks metres toward the 1000 m goal.
        progress.progress = distanceM.toInt().coerceIn(0, 1000)
    }

    private fun finishOk() {
        stopUpdates()
        // Example: 1000 m walked in 400 steps is rejected because fewer than 500 steps were
        // counted.
        if (stepsCount < 500 || distanceM < 500) {
            Toast.makeText(this,
                "Muy pocos pasos para una zancada fiable — repite la calibración",
                Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Example: 1012 m over 1380 steps gives about 0.73 m; 1000 m over 600 steps gives 1.67 m,
        // clamped to 1.5.
        val stepLengthM = (distanceM / stepsCount).toFloat().coerceIn(0.3f, 1.5f)
        setResult(RESULT_OK, Intent().putExtra(EXTRA_STEP_LENGTH_M, stepLengthM))
        finish()
    }

    private fun stopUpdates() {
        running = false
        // Null-safe, so a second call (finishOk followed by onDestroy) does nothing further;
        // unregisterListener(this) drops the listener from every sensor.
        locationCb?.let { fused.removeLocationUpdates(it) }
        locationCb = null
        sensorManager?.unregisterListener(this)
    }

    override fun onDestroy() {
        stopUpdates()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_STEP_LENGTH_M = "step_length_m"
    }
}
