/*
 * Tests geofence alerts for a place with notifyOnEnter set. The place is stored, refreshAll
 * registers a "place-<id>" geofence, and PlayLocation fixes move inside and then outside it.
 * Entering posts "Has llegado a Casa" and marks the place inside. Leaving only enqueues a delayed
 * "place-exit-<id>" work, so the place stays inside and no exit alert is posted until the test
 * driver ends the delay.
 */
package com.pelrolin.cerca.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowActivityRecognition
import com.pelrolin.cerca.stubs.ShadowLocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowActivityRecognition::class])
class PlaceAlertsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Reads the titles of every notification posted so far.
     */
    private fun titles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test fun enterAlertsAndExitIsConfirmedOnlyAfterTheDelay() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PlayLocation.reset(app)
        runBlocking { withContext(Dispatchers.IO) { ParkingDatabase.get(app).clearAllTables() } }
        val id = runBlocking {
            ParkingRepository.get(app).insertPlace(PlaceEntity(name = "Casa", lat = 40.0, lng = -3.0, radiusM = 100f,
                colorArgb = 0, ignoreParking = false, notifyOnEnter = true, createdMs = 0L))
        }
        // The geofence id is "place-" plus the row id returned by insertPlace.
        PlaceGeofenceManager.refreshAll(app)
        waitFor("the geofence") { "place-$id" in PlayLocation.geofenceIds() }

        // 0.0001° of latitude is about 11 m, inside the 100 m radius.
        PlayLocation.fix(40.0001, -3.0)
        waitFor("the arrival alert") { "Has llegado a Casa" in titles() }
        assertTrue(PlaceInsideStore.isInside(app, id))

        // 0.01° of latitude is about 1.1 km, well outside the radius.
        PlayLocation.fix(40.01, -3.0)
        val wm = WorkManager.getInstance(app)
        waitFor("the exit check") { wm.getWorkInfosForUniqueWork("place-exit-$id").get().isNotEmpty() }
        val work = wm.getWorkInfosForUniqueWork("place-exit-$id").get().single()
        // The exit check waits in ENQUEUED behind its initial delay. Until then the place is still
        // counted as inside and no exit title exists.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(PlaceInsideStore.isInside(app, id))
        assertFalse("Has salido de Casa" in titles())

        // Ending the delay lets the exit work run. It posts the exit alert and clears the inside
        // state.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        waitFor("the exit alert") { "Has salido de Casa" in titles() }
        assertFalse(PlaceInsideStore.isInside(app, id))
    }
}
