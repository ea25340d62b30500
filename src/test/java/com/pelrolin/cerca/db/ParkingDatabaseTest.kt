package com.pelrolin.cerca.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParkingDatabaseTest {
    private val db get() = ParkingDatabase.get(RuntimeEnvironment.getApplication())

    @Before fun clear() = runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }

    @Test fun parkingsNewestFirstAndAddressUpdated() = runBlocking {
        val dao = db.parkingDao()
        val old = dao.insert(ParkingEntity(0L, 40.0, -3.0, 1_000L, 5f))
        val new = dao.insert(ParkingEntity(0L, 41.0, -3.5, 2_000L, null))
        assertEquals(listOf(new, old), dao.observeAll().first().map { it.id })
        dao.updateAddress(new, "Calle Mayor 1")
        assertEquals("Calle Mayor 1", dao.latest()?.address)
        assertEquals(listOf(old), dao.withoutAddress().map { it.id })
    }

    @Test fun vehicleTripEndsOldestFirstWithoutWalks() = runBlocking {
        val routes = db.routeDao(); val points = db.routePointDao()
        fun route(start: Long, mode: String) = RouteEntity(startMs = start, endMs = start + 600_000, distanceMeters = 2_500.0, mode = mode)
        val late = routes.insert(route(5_000_000L, "vehicle"))
        val early = routes.insert(route(1_000_000L, "vehicle"))
        val walk = routes.insert(route(3_000_000L, "walking"))
        for (id in listOf(late, early, walk)) points.insertAll(listOf(
            RoutePointEntity(routeId = id, lat = 40.0 + id, lng = -3.0, timestamp = 10L),
            RoutePointEntity(routeId = id, lat = 40.5 + id, lng = -3.5, timestamp = 20L),
        ))
        routes.insert(RouteEntity(startMs = 6_000_000L, endMs = null, distanceMeters = 3_000.0, mode = "vehicle"))
        val ends = routes.vehicleTripEnds(0L, 1_000.0)
        assertEquals(listOf(early, late), ends.map { it.id })
        assertEquals(TripEnds(early, 1_000_000L, 40.0 + early, -3.0, 40.5 + early, -3.5), ends[0])
    }
}
