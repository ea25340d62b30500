package com.pelrolin.cerca.family

import com.pelrolin.cerca.stubs.CercaServer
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

    /** A fresh install: the store makes a new identity, and the device registers it. */
    private fun install(name: String): CercaIdentityStore.Identity = runBlocking {
        CercaIdentityStore.reset(ctx)
        CercaIdentityStore.setDisplayName(ctx, name)
        val id = CercaIdentityStore.identity.value!!
        CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, id.displayName, id.publicKeyBase64).getOrThrow())
        CercaIdentityStore.identity.value!!
    }

    @Test fun twoInstallsShareACircleTheirLocationsAndChat() = runBlocking {
        val ana = install("Ana")
        val luis = install("Luis")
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
        CercaApi(token = install("Ana").token).createCircle("Casa").getOrThrow()
        val l = CercaApi(token = install("Luis").token)
        assertEquals("Código no válido", l.joinCircle("000000").exceptionOrNull()?.message)
        assertTrue(l.listCircles().getOrThrow().isEmpty())
    }
}
