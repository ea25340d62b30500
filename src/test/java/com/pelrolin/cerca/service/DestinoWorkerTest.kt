/*
 * Tests the car-trip destination prompt end to end, using shadowed location services and a test
 * WorkManager. The test stores a place "Trabajo", turns learning on, and confirms one trip to it
 * from a fix at 40.0,-3.0 so that one mark exists. It then runs DestinoWorker, expects a "¿Vas a
 * Trabajo?" notification with "Ir" and "Otro" actions, and opens the "Ir" intent in
 * DestinoActivity. That activity must launch navigation to the place's coordinates and add one
 * more mark.
 */
package com.pelrolin.cerca.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowLocationServices
import com.pelrolin.cerca.ui.DestinoActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class DestinoWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the first non-null value of get, alternating 20 ms real sleeps with idling the main
     * looper, for up to 10 s. After that it fails with what in the message.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun carTripStartAsksAboutTheLearntPlaceAndIrNavigatesThere() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PlayLocation.reset(app)
        // Room's clearAllTables refuses to run on the main thread, and the test thread is
        // Robolectric's main thread, so the call moves to IO.
        runBlocking { withContext(Dispatchers.IO) { ParkingDatabase.get(app).clearAllTables() } }
        val trabajo = runBlocking {
            ParkingRepository.get(app).insertPlace(PlaceEntity(name = "Trabajo", lat = 40.05, lng = -3.0, radiusM = 100f,
                colorArgb = 0, ignoreParking = false, notifyOnEnter = false, createdMs = 0L))
        }
        // Learnt: one confirmed trip from home to work.
        DestinoProbable.setAprender(app, true)
        // This fix is the trip's origin, 0.05° of latitude south of Trabajo.
        PlayLocation.fix(40.0, -3.0)
        val fue = DestinoProbable.Propuesta("Trabajo", 40.05, -3.0, 0.0, "", "viajes", sitioId = trabajo)
        // confirmar runs on its own thread while the test thread keeps idling the main looper in
        // waitFor.
        Thread { runBlocking { DestinoProbable.confirmar(app, fue) } }.start()
        // singleOrNull yields a value only once exactly one mark exists.
        waitFor("the mark") { DestinoProbable.marcas(app).singleOrNull() }

        DestinoWorker.enqueue(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cerca_destino").get().single()
        // The work is looked up by its unique name "cerca_destino". The test driver then reports
        // its constraints met so the worker runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = waitFor("the question") { nm.allNotifications.firstOrNull() }
        assertEquals("¿Vas a Trabajo?", n.extras.getString(Notification.EXTRA_TITLE))
        // Action order matters: index 0 ("Ir") is used below.
        assertEquals(listOf("Ir", "Otro"), n.actions.map { it.title.toString() })

        val ir = shadowOf(n.actions[0].actionIntent).savedIntent
        val a = Robolectric.buildActivity(DestinoActivity::class.java, ir).setup().get()
        // Waits until DestinoActivity has started another activity, the navigation intent.
        val nav = waitFor("the navigation") { shadowOf(a).nextStartedActivity }
        // The target coordinates match Trabajo's 40.05,-3.0. The message shows the whole URI on
        // failure.
        assertTrue(nav.dataString, nav.dataString!!.contains("40.05,-3.0"))
        // One mark from the confirmed trip plus one from choosing "Ir".
        assertEquals(2, DestinoProbable.marcas(app).size)
    }
}
