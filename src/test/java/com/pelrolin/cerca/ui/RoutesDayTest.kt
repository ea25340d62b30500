package com.pelrolin.cerca.ui

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.stubs.MapServices
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: the shell leaves the day's map room to frame the routes
class RoutesDayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls ParkingDatabase.get(app) again.
     */
    private val db get() = ParkingDatabase.get(app)
    private val tiles = MapServices()
    // Two hours ago, but never before today's first minute: the test looks at today's list.
    private val t0 = maxOf(System.currentTimeMillis() - 2 * 3_600_000L,
        java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() + 60_000)

    /**
     * Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO, and
     * runBlocking holds the test until the seeding has finished.
     */
    @Before fun setUp() = runBlocking {
        withContext(Dispatchers.IO) { db.clearAllTables() }
        for ((i, mode) in listOf("walking", "vehicle").withIndex()) {
            // i = 0 is the walk, starting at t0; i = 1 is the vehicle trip, starting 1_800_000 ms
            // (30 minutes) later. Only the walk gets steps (1_500).
            val start = t0 + i * 1_800_000L
            val id = db.routeDao().insert(RouteEntity(startMs = start, endMs = start + 60_000, distanceMeters = 1_200.0, mode = mode,
                steps = if (mode == "walking") 1_500 else 0))
            // Points k = 0..12 lie 5 s apart, so the last one falls at start + 60 s, the route's
            // endMs. Latitude climbs 0.001 per point from 40.40 for the walk (ending at 40.412,
            // -3.70) and from 40.41 for the vehicle.
            db.routePointDao().insertAll((0..12).map { k ->
                RoutePointEntity(routeId = id, lat = 40.40 + i * 0.01 + k * 0.001, lng = -3.70, timestamp = start + k * 5_000L, speedMs = 1.4f)
            })
        }
    }

    @After fun tearDown() = tiles.close()

    /**
     * Polls for up to 10 s of wall time. Each pass sleeps 20 ms so background threads can run,
     * then advances the main looper 100 ms. On timeout it returns silently, so the caller's
     * assertion reports the failure.
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The routes tab as the home shell shows it (start page "routes": RoutesFragment in mode "routes"). */
    private fun openRoutes(): View {
        // Stored before the activity is built, so HomeActivity opens on the routes tab.
        StartPageStore.set(app, "routes")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs the work that setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        return home.window.decorView
    }

    /**
     * Reads the subtitle of each row on screen, where the route's mode label appears.
     */
    private fun rowModes(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.subtitle).text.toString() }

    @Test fun dayListsItsRoutesAndTheModeFilterHidesTheOthers() {
        val root = openRoutes()
        val list = root.findViewById<RecyclerView>(R.id.segments)
        settle { list.childCount == 1 }
        assertTrue(rowModes(list).single().contains("Andando"))   // Paseo: only the walk
        val chips = root.findViewById<ChipGroup>(R.id.mode_chips)
        // Picks the first chip whose text contains the label; first throws NoSuchElementException
        // if none matches.
        fun chip(label: String) = (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text.toString().contains(label) }
        chip("Todas").performClick()
        settle { list.childCount == 2 }
        assertEquals(2, list.childCount)
        chip("Coche").performClick()
        // Waits for the single row to be the vehicle trip, not just for a count of one.
        settle { list.childCount == 1 && rowModes(list).single().contains("En coche") }
        assertTrue(rowModes(list).single().contains("En coche"))
    }

    @Test fun offlineTheDayStillShowsItsRoutes() {
        val server = com.pelrolin.cerca.stubs.CercaServer().start()
        com.pelrolin.cerca.family.CercaApi.baseUrl = server.apiUrl
        val ana = com.pelrolin.cerca.family.Installs.install(app, "Ana")
        com.pelrolin.cerca.family.ActiveCircleStore.set(app,
            runBlocking { com.pelrolin.cerca.family.CercaApi(token = ana.token).createCircle("Casa").getOrThrow().first })
        server.stop()   // no network from here on
        val failed = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.currentThread().uncaughtExceptionHandler
        // Uncaught exceptions on the test thread are collected instead of ending the run, so the
        // assertion can list them.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> failed += e }
        try {
            val list = openRoutes().findViewById<RecyclerView>(R.id.segments)
            settle { list.childCount == 1 && failed.isEmpty() }
            // Two more seconds of looper time, so failures from late work still land in failed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(emptyList<Throwable>(), failed)
            assertEquals(1, list.childCount)
        } finally { Thread.currentThread().uncaughtExceptionHandler = before }
    }

    @Test fun replayReachesTheRoutesEnd() {
        val root = openRoutes()
        val list = root.findViewById<RecyclerView>(R.id.segments)
        settle { list.childCount == 1 }
        // The only row under the default filter is the walk.
        list.getChildAt(0).findViewById<ImageButton>(R.id.play).performClick()
        val map = root.findViewById<MapView>(R.id.routes_map)
        // Let playback run to its end (frames are posted on the main looper).
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        val walk = runBlocking { db.routeDao().observeAll().first() }.single { it.mode == "walking" }
        val end = runBlocking { db.routePointDao().pointsFor(walk.id) }.last()
        val movers = map.overlays.filterIsInstance<Marker>()
        // Expects a marker within 1e-5 degrees of the walk's last stored point, which is 40.412,
        // -3.70.
        assertTrue(movers.any { Math.abs(it.position.latitude - end.lat) < 1e-5 && Math.abs(it.position.longitude - end.lng) < 1e-5 })
    }
}
