/*
 * Runs WeeklyReportWorker twice over a week that holds two walks, plus one walk from before the
 * week. It checks that the stored report counts only this week's walks. It also checks that the
 * "Primera semana" achievement and its unlock notification appear once, even though the worker ran
 * a second time.
 */
package com.pelrolin.cerca.service

import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeeklyReportWorkerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun aWeeklyReportListsTheWeeksWalksAndUnlocksTheFirstWeekOnce() = runBlocking {
        val (monday, _) = WeeklyReportGenerator.weekBounds(System.currentTimeMillis())
        val routes = ParkingDatabase.get(ctx).routeDao()
        // Two walks inside the week: 2,500 m + 1,000 m gives the asserted 3,500 m and a routeCount
        // of 2.
        routes.insert(RouteEntity(startMs = monday + 3_600_000, endMs = monday + 5_400_000, distanceMeters = 2_500.0, steps = 3_200, movingMs = 1_700_000, mode = "walking"))
        routes.insert(RouteEntity(startMs = monday + 7_200_000, endMs = monday + 8_000_000, distanceMeters = 1_000.0, steps = 1_300, movingMs = 700_000, mode = "walking"))
        // This walk starts one day before the week's start and ends before it, so its 9,000 m
        // belongs to the previous week and must not be counted.
        routes.insert(RouteEntity(startMs = monday - 86_400_000, endMs = monday - 80_000_000, distanceMeters = 9_000.0, steps = 9_000, movingMs = 6_000_000, mode = "walking"))

        TestListenableWorkerBuilder<WeeklyReportWorker>(ctx).build().doWork()
        // The second run checks that repeating the worker neither adds a second achievement nor
        // posts a second unlock notification.
        TestListenableWorkerBuilder<WeeklyReportWorker>(ctx).build().doWork()

        val repo = ParkingRepository.get(ctx)
        val report = repo.weeklyReportByWeekStart(monday)!!
        val walking = JSONObject(report.contentJson).getJSONObject("modes").getJSONObject("walking")
        assertEquals(2, walking.getInt("routeCount"))
        assertEquals(3_500.0, walking.getDouble("distanceM"), 0.1)
        // Exactly one achievement exists after both runs, with this title.
        assertEquals(listOf("Primera semana"), repo.allAchievements().map { it.title })
        // Each posted notification's title is read from the "android.title" extra, the key
        // Notification.EXTRA_TITLE names.
        val titles = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.title")?.toString() }
        // Other notifications may exist, but only one may carry the unlock title.
        assertEquals(1, titles.count { it == "🎉 ¡Logro desbloqueado!" })
    }
}
