/*
 * Drives DetectionService the way the device would, with shadowed location and
 * activity-recognition services, a shadow step detector and an emptied database. The helpers set
 * the order: startAsTheAppDoes takes the start intent the app already issued, transition and steps
 * feed events, then deliver replays the service intents those events caused. drive posts timed GPS
 * fixes northwards. The tests then read routes, parkings and notification titles to check that a
 * long car trip followed by walking saves one parking, a short one saves none, steps alone open a
 * walking route, and pausing records nothing.
 */
package com.pelrolin.cerca.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowActivityRecognition
import com.pelrolin.cerca.stubs.ShadowLocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowActivityRecognition::class])
class DetectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use goes back to ParkingDatabase.get.
     */
    private val db get() = ParkingDatabase.get(app)
    private lateinit var service: ServiceController<DetectionService>
    /**
     * Each startCommand gets a new, increasing start id, as Android gives.
     */
    private var startId = 0
    private val stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PlayLocation.reset(app)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(stepDetector)
        runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }
    }

    /** The service as the app starts it (CercaApplication), then fed what the device reports. */
    private fun startAsTheAppDoes() {
        // Takes the first service the app has started. The assertion fails unless it is
        // DetectionService with ACTION_START, so this must run before anything else starts a
        // service.
        val start = shadowOf(app).nextStartedService
        assertEquals(DetectionService.ACTION_START, start.action)
        service = Robolectric.buildService(DetectionService::class.java, start).create()
        service.startCommand(0, ++startId)
    }

    /** Hands the service the intents its receivers started (as Android would). */
    private fun deliver() {
        // Idling first lets receivers handle pending events and start services. The loop feeds
        // every queued intent to the same service instance. The final idle runs whatever those
        // start commands posted.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            service.withIntent(i).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun transition(type: Int, enter: Boolean) {
        PlayLocation.transition(type, if (enter) ActivityTransition.ACTIVITY_TRANSITION_ENTER else ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        deliver()
    }

    /** [n] steps from the step detector. */
    private fun steps(n: Int) {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        // Each event carries 1f, so n events stand for n steps.
        repeat(n) { sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepDetector, floatArrayOf(1f)).build(), stepDetector) }
        deliver()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Drives [n] fixes northwards, [stepM] metres and 10 s apart. */
    private fun drive(n: Int, stepM: Double): Pair<Double, Double> {
        // 111,320 m is taken as one degree of latitude. For example, i = 24 with stepM = 100 gives
        // 2,400 m, which moves lat by about 0.02156°. Fixes are 10 s apart at 12 m/s, and the last
        // fix is returned.
        val t0 = System.currentTimeMillis()
        var lat = 40.4168; val lng = -3.7038
        repeat(n) { i ->
            lat = 40.4168 + i * stepM / 111_320.0
            PlayLocation.fix(lat, lng, speedMs = 12f, time = t0 + i * 10_000L)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return lat to lng
    }

    /**
     * first() takes the Flow's current rows once.
     */
    private fun routes() = runBlocking { db.routeDao().observeAll().first() }
    private fun parkings() = runBlocking { db.parkingDao().observeAll().first() }
    private fun notificationTitles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun driveThenWalk(n: Int, stepM: Double): Pair<Double, Double> {
        startAsTheAppDoes()
        transition(DetectedActivity.IN_VEHICLE, enter = true)
        // Waits for the vehicle route to open and for two location callbacks to be registered with
        // PlayLocation, so fixes sent by drive reach the service.
        waitFor("the trip's route and GPS") { routes().size == 1 && PlayLocation.callbacks.size == 2 }
        val end = drive(n, stepM)
        transition(DetectedActivity.WALKING, enter = true)
        // The trip counts as closed once the vehicle route has an endMs.
        waitFor("the vehicle route closed") { routes().any { it.mode == "vehicle" && it.endMs != null } }
        return end
    }

    @Test fun carTripThenWalkingSavesOneParkingAtItsEnd() {
        val (lat, lng) = driveThenWalk(25, 100.0)
        waitFor("the parking") { parkings().isNotEmpty() }
        val p = parkings().single()
        // The parking must sit at the trip's last fix, within 1e-6 degrees.
        assertEquals(lat, p.lat, 1e-6); assertEquals(lng, p.lng, 1e-6)
        val trip = routes().single { it.mode == "vehicle" }
        // 25 fixes 100 m apart span 24 × 100 = 2,400 m.
        assertTrue(trip.distanceMeters > 2_000)
        waitFor("the parked notification") { app.getString(com.pelrolin.cerca.R.string.notif_parked_title) in notificationTitles() }
    }

    @Test fun tripShorterThanTheMinimumSavesNoParking() {
        // 5 fixes 50 m apart span only 4 × 50 = 200 m.
        driveThenWalk(5, 50.0)
        waitFor("the walking route") { routes().any { it.mode == "walking" } }
        // An empty result can't be awaited, so a short real pause plus an idle give late work a
        // chance to run before asserting no parking.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(parkings().isEmpty())
    }

    @Test fun stepsWhileIdleOpenAWalkingRoute() {
        startAsTheAppDoes()
        // Eight single-step events are delivered while no trip is open.
        steps(8)
        waitFor("the walking route") { routes().singleOrNull()?.mode == "walking" }
    }

    @Test fun pausedDetectionRecordsNothing() {
        // The pause is set before the service starts, so every later event should be ignored.
        DetectionPauseStore.setPaused(app, true)
        startAsTheAppDoes()
        transition(DetectedActivity.IN_VEHICLE, enter = true)
        // The passive GPS trigger: fast fixes while idle.
        drive(4, 150.0)
        transition(DetectedActivity.WALKING, enter = true)
        steps(8)
        // As in the short-trip test, a brief pause lets late work run before the emptiness checks.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(routes().isEmpty())
        assertTrue(parkings().isEmpty())
    }
}
