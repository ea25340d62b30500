/*
 * Checks the car's weekly summary through three paths. CarWeeklyActivity shows the week's trip km,
 * euros and refuel count. CarWeekly.build splits a week that spans the year change between week
 * and year totals. CarWeeklyWorker, registered as unique work, posts a notification whose tap
 * opens the same summary. Trips are recorded with TripCarAssigner.onVehicleTrip from an inserted
 * route id and a km count, and refuels with CocheStore.addRefuel. The summary helper opens the
 * screen and polls until the car's name appears.
 */
package com.pelrolin.cerca.ui

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelrolin.cerca.assistant.CarWeekly
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.service.CarWeeklyWorker
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        // One active diesel car whose stored odometer reads 50,000 km.
        CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 50_000, 0L, 0L,
            CocheStore.FuelType.DIESEL, isActive = true)))
        val today = LocalDate.now()
        // One refuel today at 50,040 km for 58.40 €, which the summary must count as 1 repostaje.
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r1", "v1", today.toString(), 50_040, 40.0, 58.4,
            CocheStore.FuelType.DIESEL, null, 0L))
        // One second after local midnight today, so the trip falls on today in the system time
        // zone.
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 1_000
        val route = ParkingDatabase.get(ctx).routeDao()
            .insert(RouteEntity(startMs = start, endMs = start + 60_000, distanceMeters = 41_600.0, mode = "vehicle"))
        // The route holds 41,600 m while 42 km is passed here; the asserted line expects 41 km
        // (viajes).
        TripCarAssigner.onVehicleTrip(ctx, route, 42)

        val texts = summary(Intent(ctx, CarWeeklyActivity::class.java))
        assertTrue(texts, texts.contains("Semana: 41 km (viajes) · 58,40 € · 1 repostajes"))
    }

    @Test fun aWeekAcrossNewYearCountsItsDecemberTripsButTheYearDoesNot() = runBlocking {
        CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 50_000, 0L, 0L,
            CocheStore.FuelType.DIESEL, isActive = true)))
        // One 50 km trip late in the old year and one 20 km trip early in the new one, both at
        // 10:00 local time.
        for ((day, km) in listOf(LocalDate.of(2025, 12, 30) to 50, LocalDate.of(2026, 1, 2) to 20)) {
            val start = day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val route = ParkingDatabase.get(ctx).routeDao()
                .insert(RouteEntity(startMs = start, endMs = start + 3_600_000, distanceMeters = km * 1000.0, mode = "vehicle"))
            TripCarAssigner.onVehicleTrip(ctx, route, km)
        }
        // lastWeek for this reference day is expected to return the Monday-to-Sunday week before
        // it, which contains both trips.
        val (monday, sunday) = CarWeekly.lastWeek(LocalDate.of(2026, 1, 5))
        val car = CarWeekly.build(ctx, monday, sunday).cars.single()
        // The week counts both trips, 50 + 20 = 70 km, while the year counts only the 20 km driven
        // in the new year.
        assertEquals(70 to 20, car.week.km to car.year.km)
    }

    /** The summary screen's lines once it has computed them. */
    private fun summary(intent: Intent): String {
        val a = Robolectric.buildActivity(CarWeeklyActivity::class.java, intent).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)
        // The summary lines are the TextViews inside the first child of the first child of the
        // content view.
        fun texts(): String { val box = (root.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
            return (0 until box.childCount).mapNotNull { (box.getChildAt(it) as? TextView)?.text }.joinToString("\n") }
        val until = System.currentTimeMillis() + 10_000
        // Polls the main looper for up to 10 s until "Ibiza" shows; on timeout it still returns
        // the current text, so the failing assertion prints it.
        while ("Ibiza" !in texts() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return texts()
    }

    @Test fun mondaysNotificationOpensLastWeeksSummary() = runBlocking {
        // Exactly one work entry under CarWeeklyWorker.UNIQUE_NAME must already exist before the
        // test schedules anything.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(CarWeeklyWorker.UNIQUE_NAME).get().size)
        CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 50_040, 0L, 0L,
            CocheStore.FuelType.DIESEL, isActive = true)))
        val (monday, _) = CarWeekly.lastWeek()
        // r0 falls five days before last week's Monday, outside the week; r1 falls two days after
        // it, inside, so the week has 1 refuel for 58.40 €.
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r0", "v1", monday.minusDays(5).toString(), 49_500, 35.0, 50.0,
            CocheStore.FuelType.DIESEL, null, 0L))
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r1", "v1", monday.plusDays(2).toString(), 50_040, 40.0, 58.4,
            CocheStore.FuelType.DIESEL, null, 0L))
        TestListenableWorkerBuilder<CarWeeklyWorker>(ctx).build().doWork()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "cerca_car_weekly" }
        // 540 km is the difference between the two refuels' odometer readings, 50,040 − 49,500;
        // the title's 58 € is 58.40 without decimals.
        assertEquals("Tu coche esta semana" to "540 km · 58 €",
            n.extras.getString("android.title") to n.extras.getCharSequence("android.text").toString())
        // Opens the summary with the exact intent saved in the notification's content
        // PendingIntent.
        val texts = summary(shadowOf(n.contentIntent).savedIntent)
        assertTrue(texts, texts.contains("Semana: 540 km · 58,40 € · 1 repostajes"))
    }
}
