/*
 * Drives CarModeActivity under Robolectric in two scenarios. In the first, a calendar event with
 * an address, a location fix and a geocoded address lead to an agenda row, and the test checks its
 * drive minutes and leave-at time. In the second, a bifuel car goes through the refuel flow, a
 * fuel picker followed by a form, and the test checks the stored refuel and the toast. The views
 * and buttons helpers flatten the view tree. waitFor runs the main looper until the screen's
 * asynchronous work has produced what a test looks for.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.stubs.CalendarStandIn
import com.pelrolin.cerca.stubs.MapServices
import com.pelrolin.cerca.stubs.NominatimStandIn
import com.pelrolin.cerca.stubs.PlayLocation
import com.pelrolin.cerca.stubs.ShadowLocationServices
import java.text.SimpleDateFormat
import java.util.Date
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class CarModeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first list of the view and every descendant, with the view itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun buttons(v: View) = views(v).filterIsInstance<Button>()

    /**
     * Runs pending main-looper tasks and calls get until it returns non-null, sleeping 20 ms
     * between tries so work on other threads can post back; after 10 s it fails with the given
     * description.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test fun listsTheNextAgendaEventWithItsDriveAndLeaveAtTime() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION)
        // The database is emptied on Dispatchers.IO before the screen reads anything.
        runBlocking { withContext(Dispatchers.IO) { ParkingDatabase.get(app).clearAllTables() } }
        PlayLocation.reset(app)
        PlayLocation.fix(40.4168, -3.7038)
        NominatimStandIn().use { geo ->
            MapServices().use {
                geo.provide("Calle Mayor 5, Alcalá de Henares, Madrid", 40.4820, -3.3635)
                CalendarStandIn.install()
                // Rounds now down to a whole minute and adds 120 minutes, so HH:mm formatting is
                // exact: at 10:07:42 the start is 12:07:00.
                val start = (System.currentTimeMillis() / 60_000 + 120) * 60_000
                CalendarStandIn.add("Dentista", start, start + 3_600_000, "Calle Mayor 5, Alcalá de Henares")
                // Began 40 min ago and is over: not a trip any more.
                CalendarStandIn.add("Comida", start - 160 * 60_000, start - 130 * 60_000, "Calle Mayor 5, Alcalá de Henares")

                val a = Robolectric.buildActivity(CarModeActivity::class.java).setup().get()
                // The agenda is filled asynchronously, so the test waits for a button whose text
                // starts with the event title.
                val row = waitFor("the agenda row") { buttons(a.window.decorView).firstOrNull { it.text.startsWith("Dentista") } }
                val hhmm = SimpleDateFormat("HH:mm", CarModeActivity.ES)
                // The drive minutes are read from the row itself, so only the arithmetic around
                // them is checked, not the route time the map services return.
                val min = Regex(" · (\\d+) min").find(row.text)!!.groupValues[1].toInt()
                // Leave the drive ×1.15 plus 10 min before the start.
                val leave = start - (min * 1.15 + 10).toLong() * 60_000
                assertEquals("Dentista · ${hhmm.format(Date(start))}\nCalle Mayor 5, Alcalá de Henares · $min min · " +
                    "sal a las ${hhmm.format(Date(leave))}", row.text.toString())
                // Only one button mentions Calle Mayor, so the finished lunch at the same address
                // is not listed.
                assertEquals(1, buttons(a.window.decorView).count { it.text.contains("Calle Mayor") })
            }
        }
    }

    @Test fun refuelEntrySavesGlpForABifuelCarWithTypedDigits() {
        // A bifuel GLP car with 80,000 km on its stored odometer; the picker must offer GLP, then
        // Gasolina 95.
        CocheStore.save(app, "c1", listOf(
            CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 80_000, 0L, 0L, CocheStore.FuelType.BIFUEL_GAS_GLP, isActive = true)))
        val a = Robolectric.buildActivity(CarModeActivity::class.java).setup().get()
        buttons(a.window.decorView).first { it.text == "Apuntar repostaje" }.performClick()
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("GLP", "Gasolina 95"), (0 until pick.listView.adapter.count).map { pick.listView.adapter.getItem(it).toString() })
        // Picks the first entry, GLP, which opens the entry form as the next dialog.
        pick.listView.performItemClick(null, 0, 0L)

        val form = ShadowDialog.getLatestDialog() as AlertDialog
        val edits = views(form.window!!.decorView).filterIsInstance<EditText>()
        // The odometer field starts out holding the car's stored 80000.
        assertEquals("80000", edits[0].text.toString())
        edits[0].setText("120")      // last digits of the odometer: 80.120 km
        edits[1].setText("40")       // 40 l
        edits[2].setText("0950")     // 0,950 €/l
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the save posted by the positive button before the store is read.
        shadowOf(Looper.getMainLooper()).idle()

        val saved = CocheStore.refuelsFor(app, "c1", "v1").single()
        // 40 l × 0.950 €/l = 38.0 €; the refuel is stored as GLP, the fuel picked, not the car's
        // bifuel type.
        assertEquals(listOf(80_120, 40.0, 38.0, CocheStore.FuelType.GLP), listOf(saved.km, saved.liters, saved.euros, saved.fuelType))
        // The toast shows the same 38 € with a comma decimal and two places.
        assertEquals("Guardado: 38,00 €", ShadowToast.getTextOfLatestToast())
    }
}
