package com.pelrolin.cerca.family

import android.app.NotificationManager
import android.content.Context
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.family.Installs.become
import com.pelrolin.cerca.family.Installs.waitFor
import com.pelrolin.cerca.stubs.CercaServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultSyncTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl
        // The test WorkManager runs synchronously, so WorkManager calls made during the test find
        // an initialised instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }
    @After fun tearDown() = server.stop()

    /**
     * doWork is called directly, not scheduled, so each sync finishes before the next line runs.
     * Its Result is not checked.
     */
    private fun sync() = runBlocking { TestListenableWorkerBuilder<VaultSync.Worker>(ctx).build().doWork() }

    @Test fun aPlaceSavedOnOneDeviceReachesASecondDeviceOnceTheFirstGrantsIt() {
        val phone = Installs.account(ctx, "ana@example.org", "Ana", signUp = true)
        // Logging in to the same email gives a second device of the same user. That install stays
        // current, which is why the phone is made current again before the place is saved.
        val tablet = Installs.account(ctx, "ana@example.org", "Ana", signUp = false)

        become(ctx, phone)
        runBlocking { ParkingRepository.get(ctx).insertPlace(PlaceEntity(id = 7, name = "Casa", lat = 40.4, lng = -3.7,
            radiusM = 120f, colorArgb = 0xFF1E88E5.toInt(), ignoreParking = false, notifyOnEnter = false, createdMs = 1L)) }
        sync()                                            // the phone creates the vault and uploads the place

        become(ctx, tablet)
        sync()                                            // the tablet is not granted yet: it waits
        assertEquals("pending", VaultSync.status(ctx))

        become(ctx, phone)
        sync()                                            // the phone is asked to approve the tablet…
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The approval notification is picked by its title prefix among any others posted.
        // single() fails if none or more than one matches.
        val ask = nm.allNotifications.single { it.extras.getString("android.title")?.startsWith("¿Autorizar") == true }
        // The grant happens asynchronously after the PendingIntent fires, so the server is polled
        // with the tablet's own token until it reports "granted".
        ask.actions.first { it.title == "Autorizar" }.actionIntent.send()   // …and taps "Autorizar"
        waitFor { runBlocking { CercaApi(token = tablet.token).vaultState().getOrThrow().status } == "granted" }

        // The tablet's own storage: without the phone's place or sync state.
        runBlocking { ParkingDatabase.get(ctx).placeDao().deleteById(7) }
        // Both installs share one database and one set of preferences. Wiping the place row and
        // the "cerca_vault" prefs means the tablet can only get the place back from the server.
        ctx.getSharedPreferences("cerca_vault", Context.MODE_PRIVATE).edit().clear().commit()
        become(ctx, tablet)
        sync()
        // single() also checks that syncing adds no duplicate place.
        val place = runBlocking { ParkingRepository.get(ctx).allPlaces() }.single()
        assertEquals("Casa", place.name)
        assertTrue(VaultSync.status(ctx) == "granted")
    }
}
