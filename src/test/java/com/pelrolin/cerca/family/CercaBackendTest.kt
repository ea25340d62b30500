package com.pelrolin.cerca.family

import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.family.Installs.become
import com.pelrolin.cerca.family.Installs.install
import com.pelrolin.cerca.service.ShareLocationStore
import com.pelrolin.cerca.stubs.CercaServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CercaBackendTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    @Test fun twoInstallsShareACircleTheirLocationsAndChat() = runBlocking {
        val ana = install(ctx, "Ana")
        val luis = install(ctx, "Luis")
        val a = CercaApi(token = ana.token)
        val l = CercaApi(token = luis.token)
        val (cid, code) = a.createCircle("Casa").getOrThrow()
        assertEquals("Casa", l.joinCircle(code).getOrThrow().name)
        a.updateLocation(CercaApi.LocationUpdate(40.4, -3.7, 5f, 80, 0f, false, null, CercaApi.Activity.Still)).getOrThrow()

        assertEquals(setOf("Ana", "Luis"), l.circleMembers(cid).getOrThrow().map { it.displayName }.toSet())
        val loc = l.circleLatestLocations(cid).getOrThrow().single()
        assertEquals(ana.deviceId, loc.deviceId)
        assertEquals(40.4, loc.lat, 1e-9)
        assertEquals(80, loc.batteryPct)

        val peer = a.circleUsers(cid).getOrThrow().flatMap { it.devices }.first { it.deviceId == luis.deviceId }
        a.sendMessage("m1", cid, peer.deviceId, CercaCrypto.encryptEnvelope(peer.pubkey, "hola".toByteArray())).getOrThrow()
        val msg = l.inbox(0).getOrThrow().single()
        assertEquals("hola", String(CercaCrypto.decryptEnvelope(luis.privateKey, msg.ciphertextEnvelope)!!))
        assertNull(CercaCrypto.decryptEnvelope(ana.privateKey, msg.ciphertextEnvelope))
        l.ackMessages(listOf(msg.messageId)).getOrThrow()
        assertTrue(l.inbox(0).getOrThrow().isEmpty())
    }

    @Test fun aWrongJoinCodeIsRefused() = runBlocking {
        CercaApi(token = install(ctx, "Ana").token).createCircle("Casa").getOrThrow()
        val l = CercaApi(token = install(ctx, "Luis").token)
        assertEquals("Código no válido", l.joinCircle("000000").exceptionOrNull()?.message)
        assertTrue(l.listCircles().getOrThrow().isEmpty())
    }

    @Test fun aRouteSharedByOneIsDecodedByTheOtherThroughRouteShareSync() = runBlocking {
        val luis = install(ctx, "Luis")
        val ana = install(ctx, "Ana")
        val code = CercaApi(token = ana.token).createCircle("Casa").getOrThrow().second
        val cid = CercaApi(token = luis.token).joinCircle(code).getOrThrow().circleId
        ShareLocationStore.setEnabled(ctx, true)
        val db = ParkingDatabase.get(ctx)
        val routeId = db.routeDao().insert(RouteEntity(startMs = 1_000_000L, endMs = 1_600_000L, distanceMeters = 1200.0, steps = 1500, mode = "walking"))
        db.routePointDao().insertAll(listOf(RoutePointEntity(routeId = routeId, lat = 40.40, lng = -3.70, timestamp = 1_000_000L),
            RoutePointEntity(routeId = routeId, lat = 40.41, lng = -3.69, timestamp = 1_600_000L)))
        TestListenableWorkerBuilder<RouteShareSync.UploadWorker>(ctx).setInputData(workDataOf("route_id" to routeId)).build().doWork()

        become(ctx, luis)
        assertEquals(1, RouteShareSync.sync(ctx, cid).getOrThrow())
        val got = db.sharedRouteDao().observeDay(cid, ana.deviceId, 0L, 2_000_000L).first().single()
        assertEquals("Ana", got.ownerName)
        assertEquals(1200.0, got.distanceMeters, 1e-9)
        val line = SharedRoutePayload.decodePolyline(got.polyline)
        assertEquals(2, line.size)
        assertEquals(40.41, line[1].first, 1e-5)
    }
}
