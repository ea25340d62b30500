/*
 * Checks that a weekly report built for the current week is stored and read back through
 * ParkingRepository. The stored report must carry the week's start and a one-line summary. The
 * test empties the database, inserts one walking route inside the week and calls
 * WeeklyReportGenerator.generateAndStore. It then looks the report up by the id that call returns.
 */
package com.pelrolin.cerca.service

import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.ui.WeeklyReportsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeeklyReportTest {
    @Test fun generatedReportIsReadBackByTheReportsList() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Emptying every table first keeps routes from earlier tests out of this week's totals;
        // the call runs on Dispatchers.IO.
        withContext(Dispatchers.IO) { ParkingDatabase.get(app).clearAllTables() }
        val now = System.currentTimeMillis()
        val (weekStart, _) = WeeklyReportGenerator.weekBounds(now)
        // The route runs from one to two hours after the week's start, so it falls inside the
        // week; its 3,400 m is expected as 3.4 km.
        ParkingDatabase.get(app).routeDao().insert(
            RouteEntity(startMs = weekStart + 3_600_000, endMs = weekStart + 7_200_000, distanceMeters = 3_400.0, mode = "walking"))

        val id = WeeklyReportGenerator.generateAndStore(app, now)

        val report = ParkingRepository.get(app).weeklyReportById(id)!!
        assertEquals(weekStart, report.weekStartMs)
        // The expectation uses the same "%.1f km" format in the default locale, so the decimal
        // separator matches whatever the summary prints.
        assertEquals("\uD83D\uDEB6 ${"%.1f km".format(3.4)}", WeeklyReportsActivity.shortSummary(report.contentJson))
    }
}
