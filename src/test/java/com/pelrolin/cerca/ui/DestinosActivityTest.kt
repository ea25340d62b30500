/*
 * Checks that a destination rule created in DestinosActivity drives DestinoProbable's proposals.
 * Two places are stored in a cleared database, and a rule from the first place to the second is
 * built by tapping through a chain of list dialogs. Proposals are then requested with the faked
 * location at the first place, and again at a point outside both places. The location comes from
 * ShadowLocationServices and PlayLocation.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowLocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class DestinosActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls get until it returns non-null, sleeping 20 ms and running the main looper between
     * tries; after 10 s, check throws IllegalStateException naming what was awaited.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Taps the item of the dialog on screen whose label contains [label]. */
    private fun pick(label: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // A missing label fails with the list of labels on screen; indexOfFirst takes the first
        // partial match.
        d.listView.performItemClick(null, items.indexOfFirst { label in it }.also { check(it >= 0) { "$label not in $items" } }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun propuestasEn(lat: Double, lng: Double): List<String> {
        PlayLocation.fix(lat, lng)
        var r: List<DestinoProbable.Propuesta>? = null
        // proponer runs on its own thread so the main thread stays free for waitFor to idle; r is
        // read back by polling.
        Thread { r = runBlocking { DestinoProbable.proponer(app) } }.start()
        return waitFor("the proposal") { r }.map { "${it.name}/${it.fuente}" }
    }

    @Test fun aRuleAddedAfterAPlaceIsWhatIsProposedThere() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PlayLocation.reset(app)
        runBlocking {
            withContext(Dispatchers.IO) { ParkingDatabase.get(app).clearAllTables() }
            // The second place is 0.05° of latitude north, about 5.5 km, so the two 100 m circles
            // never overlap.
            for ((n, lat) in listOf("Casa" to 40.0, "Trabajo" to 40.05))
                ParkingRepository.get(app).insertPlace(PlaceEntity(name = n, lat = lat, lng = -3.0, radiusM = 100f,
                    colorArgb = 0, ignoreParking = false, notifyOnEnter = false, createdMs = 0L))
        }
        val a = Robolectric.buildActivity(DestinosActivity::class.java).setup().get()
        // Finds the container of the place rows by position, the first child of the content view's
        // first child, so it depends on the layout's nesting.
        val box = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        fun row(t: String) = (0 until box.childCount).map { box.getChildAt(it) }
            .firstOrNull { it is TextView && t in it.text.toString() }

        waitFor("the place rows") { row(" Casa") }.performClick()
        pick("Nueva regla después de aquí")
        pick("todos los días")
        pick("a cualquier hora")
        pick("Trabajo")
        waitFor("the rule row") { row("Después de Casa → Trabajo") }

        assertEquals(listOf("Trabajo/regla"), propuestasEn(40.0, -3.0))
        // This point lies outside both places, so no rule applies and nothing is proposed.
        assertEquals(emptyList<String>(), propuestasEn(40.2, -3.2))
    }
}
