/*
 * Checks the circle tab that HomeActivity shows. Members' pins must follow the locations they sent
 * to the CercaServer and move after the next poll. The toolbar picker must switch the circle
 * shown, and the title menu must open the history screen. The rain control must step through
 * frames served by RadarStandIn. install replaces the app's identity with a freshly registered
 * device, at sends a location for that device, showTab opens the tab and pins reads the map's
 * markers.
 */
package com.pelrolin.cerca.ui

import android.os.Looper
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.stubs.RadarStandIn
import com.pelrolin.cerca.family.Installs.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CircleMapFragmentTest {
    private lateinit var server: CercaServer
    private val radar = RadarStandIn()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    /**
     * Both the server and the radar are shut after every test.
     */
    @After fun tearDown() { server.stop(); radar.close() }

    /**
     * Each call replaces the single identity, so the last install is the device the map runs as.
     */
    private fun install(name: String): CercaApi = runBlocking {
        CercaIdentityStore.reset(ctx)
        CercaIdentityStore.setDisplayName(ctx, name)
        val id = CercaIdentityStore.identity.value!!
        CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, id.displayName, id.publicKeyBase64).getOrThrow())
        CercaApi(token = CercaIdentityStore.identity.value!!.token)
    }

    /**
     * Sends one location update for this install and fails the test if the server refuses it.
     */
    private fun CercaApi.at(lat: Double, lng: Double) = runBlocking {
        updateLocation(CercaApi.LocationUpdate(lat, lng, 5f, 70, 0f, false, null, CercaApi.Activity.Still)).getOrThrow()
    }

    private lateinit var home: HomeActivity

    /** The circle tab as the shell shows it: HomeActivity with "circle" as its start page. */
    private fun showTab(): CircleMapFragment {
        // The start page is stored before HomeActivity is built, so the shell opens on the circle
        // tab hosted in R.id.host.
        StartPageStore.set(ctx, "circle")
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return home.supportFragmentManager.findFragmentById(R.id.host) as CircleMapFragment
    }

    /**
     * Maps each marker's title to its position; markers sharing a title keep only the last one.
     */
    private fun CircleMapFragment.pins() = map.overlays.filterIsInstance<Marker>().associate { it.title to it.position }

    @Test fun theOtherMemberIsDrawnWhereItSentAndMovesAfterTheNextPoll() {
        // Ana is installed last, so she views the map while Luis and Eva are the other members.
        val luis = install("Luis"); val eva = install("Eva"); val ana = install("Ana")
        val code = runBlocking { ana.createCircle("Casa").getOrThrow().second }
        runBlocking { luis.joinCircle(code).getOrThrow(); eva.joinCircle(code).getOrThrow() }
        luis.at(40.4200, -3.7000)
        val f = showTab()
        waitFor { "Luis" in f.pins() }
        assertEquals(40.4200, f.pins().getValue("Luis").latitude, 1e-6)
        // Eva has not sent a location yet, so she is not on the map.
        assertEquals(setOf("Luis"), f.pins().keys)

        luis.at(40.4300, -3.6900)
        // Advances the looper clock 16 s so a later poll can run, then waits until Luis's pin has
        // moved past 40.42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        waitFor { f.pins().getValue("Luis").latitude > 40.42 }
        // After a further 6 s the pin must sit exactly on the newly sent point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(40.4300, f.pins().getValue("Luis").latitude, 1e-6)
        assertEquals(-3.6900, f.pins().getValue("Luis").longitude, 1e-6)
    }

    @Test fun withTwoCirclesThePickerSwitchesTheMembersShown() {
        // Ana owns two circles: Luis is in Casa and Marta in Trabajo, and each has sent a
        // location.
        val luis = install("Luis"); val marta = install("Marta"); val ana = install("Ana")
        val casa = runBlocking { ana.createCircle("Casa").getOrThrow().second }
        val trabajo = runBlocking { ana.createCircle("Trabajo").getOrThrow().second }
        runBlocking { luis.joinCircle(casa).getOrThrow(); marta.joinCircle(trabajo).getOrThrow() }
        luis.at(40.42, -3.70); marta.at(41.39, 2.17)
        val f = showTab()
        waitFor { f.circles.size == 2 && f.pins().isNotEmpty() }
        // Whichever circle is selected first shows exactly one pin.
        val shown = f.pins().keys.single()
        home.toolbarAnchor().performClick()   // the title of the tab
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The current circle's entry carries a check mark, so the first entry without one is the
        // other circle.
        val other = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { !it.title!!.contains("✓") }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(other)
        waitFor { f.pins().isNotEmpty() && shown !in f.pins() }
        // After switching, only the other circle's member is drawn.
        assertEquals(setOf(if (shown == "Luis") "Marta" else "Luis"), f.pins().keys)
    }

    @Test fun theTitlesMenuOpensTheHistoryScreen() {
        val ana = install("Ana")
        runBlocking { ana.createCircle("Casa").getOrThrow() }
        val f = showTab()
        waitFor { f.circles.size == 1 }
        home.toolbarAnchor().performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_history))
        // Builds MainActivity from the intent HomeActivity started, and checks that it stays open
        // and shows its tabs.
        val history = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(!history.isFinishing && history.findViewById<android.view.View>(R.id.tabs) != null)
    }

    @Test fun theRainControlStepsThroughTheServedRadarFrames() {
        // Radar frame times are in seconds.
        val now = System.currentTimeMillis() / 1000
        // A 4×4 transparent PNG served as every frame's image.
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", it)
        }.toByteArray()
        // Set to 0 so no refresh time from an earlier test carries into this one.
        com.pelrolin.cerca.service.RainRadar.lastRefreshMs = 0
        // Past frames at 20 and 10 minutes ago and at now, then a forecast 10 minutes ahead:
        // indexes 0 to 3.
        for (t in listOf(now - 1200, now - 600, now)) radar.provideRainViewerFrame(t, png)
        radar.provideRainViewerFrame(now + 600, png, forecast = true)
        install("Ana")
        val f = showTab()
        f.view!!.findViewById<android.view.View>(R.id.fab_rain).performClick()
        // Opening the control lands on index 2, the frame at now.
        waitFor { f.rainFrameIndex == 2 }
        assertTrue(f.rainOffsetLabel.text.contains("ahora"))
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.btn_rain_play).performClick()
        val seen = mutableListOf<Int>()
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120)); seen += f.rainFrameIndex }
        // Sampling after each 120 ms of looper time gives 1, 2, 3 and then 0, wrapping from the
        // forecast back to the oldest frame.
        assertEquals(listOf(1, 2, 3, 0), seen)
        // Index 0 is the frame 20 minutes before now, hence the "-20 min" label.
        assertTrue(f.rainOffsetLabel.text.contains("-20 min"))
    }
}
