package com.pelrolin.cerca.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.RouteEntity
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarWeeklyActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun showsTheWeeksKmAndEuros() = runBlocking {
        CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 50_000, 0L, 0L,
            CocheStore.FuelType.DIESEL, isActive = true)))
        val today = LocalDate.now()
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r1", "v1", today.toString(), 50_040, 40.0, 58.4,
            CocheStore.FuelType.DIESEL, null, 0L))
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 1_000
        val route = ParkingDatabase.get(ctx).routeDao()
            .insert(RouteEntity(startMs = start, endMs = start + 60_000, distanceMeters = 41_600.0, mode = "vehicle"))
        TripCarAssigner.onVehicleTrip(ctx, route, 42)

        val a = Robolectric.buildActivity(CarWeeklyActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)
        fun texts(): String { val box = (root.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
            return (0 until box.childCount).mapNotNull { (box.getChildAt(it) as? TextView)?.text }.joinToString("\n") }
        val until = System.currentTimeMillis() + 10_000
        while ("Ibiza" !in texts() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(texts(), texts().contains("Semana: 41 km (viajes) · 58,40 € · 1 repostajes"))
    }
}
