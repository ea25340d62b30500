package com.pelrolin.cerca.assistant

import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.RouteEntity
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripCarAssignerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun car(id: String, nick: String, active: Boolean) =
        CocheStore.Vehicle(id, nick, "Seat", 2018, 50_000, 0L, 0L, CocheStore.FuelType.DIESEL, isActive = active)

    @Test fun vehicleTripGoesToTheActiveCarAndCarWeeklyCountsIt() = runBlocking {
        CocheStore.save(ctx, "c1", listOf(car("v1", "Ibiza", false), car("v2", "León", true)))
        val today = LocalDate.now()
        val startMs = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60_000
        val routeId = ParkingDatabase.get(ctx).routeDao()
            .insert(RouteEntity(startMs = startMs, endMs = startMs + 1_800_000, distanceMeters = 23_400.0, mode = "vehicle"))

        TripCarAssigner.onVehicleTrip(ctx, routeId, 23)

        assertEquals("v2", TripCarAssigner.vehicleIdForRoute(ctx, routeId))
        assertEquals("León", TripCarAssigner.vehicleForRoute(ctx, routeId)?.nick)
        assertEquals(23, CocheStore.load(ctx, "c1").first { it.id == "v2" }.pendingKm)
        val week = CarWeekly.build(ctx, today, today).cars.associate { it.car.vehicle.id to it.week.km }
        assertEquals(mapOf("v1" to 0, "v2" to 23), week)
    }
}
