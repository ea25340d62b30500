/*
 * Robolectric tests of the parkings list's swipe-to-delete and undo, on two screens: the parkings
 * tab of HomeActivity and MainActivity's history screen. Both seed the same two parkings with
 * twoParkings and run the shared swipeAndUndo. On the home tab, the test then checks that the mini
 * map moves to the newest parking that remains. settle polls against a 10 s wall-clock limit while
 * advancing the main looper.
 */
package com.pelrolin.cerca.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingEntity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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

@RunWith(RobolectricTestRunner::class)
class ParkingsListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = ParkingDatabase.get(app)

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Reads the title view of each attached row, which here shows the parking's address.
     */
    private fun titles(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    private fun twoParkings() = runBlocking {
        // Room rejects clearAllTables on the main thread, hence the IO dispatcher.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // The older parking (time 1_000) is Calle Vieja at 40.0; the newer one (2_000) is Calle
        // Nueva at 40.1.
        db.parkingDao().insert(ParkingEntity(0L, 40.0, -3.0, 1_000L, 5f, address = "Calle Vieja 1"))
        db.parkingDao().insert(ParkingEntity(0L, 40.1, -3.1, 2_000L, 5f, address = "Calle Nueva 2"))
    }

    /** Newest first; a swipe deletes the top one and "DESHACER" brings it back. */
    private fun swipeAndUndo(act: Activity) {
        val rv = act.findViewById<RecyclerView>(R.id.recycler)
        settle { rv.childCount == 2 }
        assertEquals(listOf("Calle Nueva 2", "Calle Vieja 1"), titles(rv))

        // The swipe, as ItemTouchHelper reports it.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is private in ItemTouchHelper, so reflection is the only way to reach the
        // callback.
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Calling onSwiped directly skips the touch gesture but runs the same delete path.
        cb.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Waits for both the database and the list to drop the row.
        settle { runBlocking { db.parkingDao().observeAll().first() }.size == 1 && rv.childCount == 1 }
        assertEquals(listOf("Calle Vieja 1"), titles(rv))

        // The undo action is matched ignoring case.
        findText(act.window.decorView, "DESHACER")!!.performClick()
        settle { rv.childCount == 2 }
        assertEquals(listOf("Calle Nueva 2", "Calle Vieja 1"), titles(rv))
    }

    @Test @Config(qualifiers = "w411dp-h891dp")   // a phone's screen: both rows fit under the tab's mini map
    fun theParkingsTabOfTheHomeShell() {
        twoParkings()
        StartPageStore.set(app, "parkings")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        swipeAndUndo(home)
        // The mini map above the list follows the newest parking that is left.
        fun maps(v: View): List<org.osmdroid.views.MapView> = (if (v is org.osmdroid.views.MapView) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { maps(g.getChildAt(it)) } } ?: emptyList())
        // The first visible MapView is taken as the mini map.
        fun miniMapLat() = maps(home.window.decorView).first { it.isShown }.mapCenter.latitude
        // Deletes the newest parking directly through the DAO, so only Calle Vieja remains.
        runBlocking { db.parkingDao().deleteById(db.parkingDao().observeAll().first().first { it.address == "Calle Nueva 2" }.id) }
        // The mini map should recentre on Calle Vieja at latitude 40.0.
        settle { Math.abs(miniMapLat() - 40.0) < 1e-4 }
        assertEquals(40.0, miniMapLat(), 1e-4)
    }

    @Test fun theHistoryScreen() {
        twoParkings()
        // As the old circle map screen opens it.
        swipeAndUndo(Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_HISTORY, true)).setup().get())
    }

    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString().equals(text, ignoreCase = true)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
