/*
 * Robolectric tests of MapActivity and of the parkings and places tabs in HomeActivity. They run
 * with shadowed location and activity recognition services. Before each test, fine location is
 * granted, PlayLocation is reset and every table is emptied. settle polls with a wall-clock limit
 * while moving the paused main looper forward, because database and network work finish on other
 * threads. The tests cover opening a parking's map from its row, a moved place's row showing its
 * new address, and a place created from the map dialog being saved and drawn.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.stubs.MapServices
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowActivityRecognition
import com.pelrolin.cerca.stubs.ShadowLocationServices
import java.time.Duration
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowActivityRecognition::class])
class MapActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter calls ParkingDatabase.get on each use instead of holding an instance in a field.
     */
    private val db get() = ParkingDatabase.get(app)
    /**
     * Map services server for the whole test, closed in tearDown.
     */
    private val tiles = MapServices()

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PlayLocation.reset(app)
        // Room rejects clearAllTables on the main thread, hence the IO dispatcher.
        runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }
    }

    @After fun tearDown() = tiles.close()

    /**
     * Polls for up to 10 s of real time. Each round sleeps 20 ms so background threads can
     * progress, then advances the main looper 200 ms of fake time so delayed posts run. It returns
     * quietly on timeout, so the assertions after it report the failure.
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()

    /**
     * A phone-sized screen so both rows are laid out and have view holders.
     */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun tappingAParkingOpensTheMapCentredThere() {
        runBlocking {
            db.parkingDao().insert(ParkingEntity(0L, 40.4000, -3.7000, 1_000L, 5f))
            db.parkingDao().insert(ParkingEntity(0L, 41.3851, 2.1734, 2_000L, 5f))
        }
        // The parkings tab of the home shell; the older parking is the second row.
        StartPageStore.set(app, "parkings")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rows = home.findViewById<RecyclerView>(R.id.recycler)
        settle { rows.childCount == 2 }
        // Rows are newest first, so position 1 is the parking stored at time 1_000, at 40.4000,
        // -3.7000.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val act = open(shadowOf(home).nextStartedActivity)
        val map = act.findViewById<MapView>(R.id.map)
        settle { Math.abs(map.mapCenter.latitude - 40.4) < 1e-4 }
        assertEquals(40.4000, map.mapCenter.latitude, 1e-4)
        assertEquals(-3.7000, map.mapCenter.longitude, 1e-4)
        // Exact equality works because the marker's position holds the stored coordinate.
        assertTrue(map.overlays.any { it is Marker && it.position.latitude == 40.4000 })
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun aMovedPlaceShowsItsNewAddressInThePlacesTab() = com.pelrolin.cerca.stubs.NominatimStandIn().use { geo ->
        geo.provide("Calle Primera 1, Madrid", 40.4168, -3.7038)
        geo.provide("Calle Segunda 2, Toledo", 39.8628, -4.0273)
        val repo = com.pelrolin.cerca.db.ParkingRepository.get(app)
        runBlocking { repo.insertPlace(com.pelrolin.cerca.db.PlaceEntity(name = "Oficina", lat = 40.4168, lng = -3.7038, radiusM = 100f,
            colorArgb = 0, ignoreParking = false, notifyOnEnter = false, createdMs = 0L)) }
        StartPageStore.set(app, "places")
        val rows = Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler)
        // For each row, collects whichever of the two addresses it shows, so the result tells
        // which address is on screen.
        fun shown() = (0 until rows.childCount).flatMap { i -> (rows.getChildAt(i) as ViewGroup).let { g -> listOf(findText(g, "Calle Primera 1, Madrid"), findText(g, "Calle Segunda 2, Toledo")) } }
            .filterNotNull().map { (it as TextView).text.toString() }
        settle { shown() == listOf("Calle Primera 1, Madrid") }
        // The place moves to the coordinates the geocoder maps to the Toledo address. The row must
        // then change its text.
        runBlocking { repo.updatePlace(repo.allPlaces().single().copy(lat = 39.8628, lng = -4.0273)) }
        settle { shown() == listOf("Calle Segunda 2, Toledo") }
        assertEquals(listOf("Calle Segunda 2, Toledo"), shown())
    }

    @Test fun placeCreatedFromTheMapDialogIsSavedAndDrawn() {
        // The device's current location, where the new place is to be created.
        PlayLocation.fix(40.4168, -3.7038)
        val act = open(Intent(app, MapActivity::class.java))
        act.findViewById<View>(R.id.fab_place_here).performClick()
        settle { ShadowDialog.getLatestDialog() != null }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextInputEditText>(R.id.input_name).setText("Oficina")
        sheet.findViewById<Slider>(R.id.slider_radius).value = 250f
        findText(sheet.window!!.decorView, "Guardar")!!.performClick()
        // Waits for both the stored row and its marker, which appear at different times.
        settle { runBlocking { db.placeDao().all() }.isNotEmpty() && act.placeMarkers.isNotEmpty() }

        val place = runBlocking { db.placeDao().all() }.single()
        assertEquals("Oficina", place.name)
        assertEquals(250f, place.radiusM)
        assertEquals(40.4168, place.lat, 1e-6)
        // placeMarkers is keyed by the saved place's id.
        assertEquals("Oficina", act.placeMarkers[place.id]!!.title)
        assertTrue(act.placeMarkers[place.id] in act.findViewById<MapView>(R.id.map).overlays)
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null.
     */
    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
