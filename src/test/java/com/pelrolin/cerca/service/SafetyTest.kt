/*
 * Tests fall-check safety flows against a local CercaServer. The first test registers a device,
 * turns on fall checks from HomeActivity's "SEGURIDAD" tile, and feeds accelerometer readings for
 * a free fall, an impact and stillness. It then opens the full-screen SafetyCheckActivity and lets
 * its 30 s countdown run out, expecting an SOS recorded on the server for that device. The second
 * test opens the check screen directly and answers "Estoy bien", so no SOS may reach the server.
 */
package com.pelrolin.cerca.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.ui.HomeActivity
import com.pelrolin.cerca.ui.SafetyCheckActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * The SOS must reach this test's own server, so baseUrl is set before any request.
     */
    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    @Test fun aFallLeftUnansweredStartsAnSosOnTheServer() {
        val me = runBlocking {
            CercaIdentityStore.reset(ctx)
            val id = CercaIdentityStore.identity.value!!
            // The device must be registered, since the SOS is later looked up on the server by
            // me.deviceId.
            CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, "Ana", id.publicKeyBase64).getOrThrow())
            CercaIdentityStore.identity.value!!
        }
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        // init comes after addSensor, so the accelerometer already exists when FallDetector
        // starts.
        FallDetector.init(ctx)
        // Fall checks are switched on from the safety tile of the home summary.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Flattens a view tree depth-first, so views can be found by their text.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        (views(home.window.decorView).first { (it as? TextView)?.text == "SEGURIDAD" }.parent.parent as View).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button's effect is only checked after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SosManager.fallDetection(ctx))
        // All acceleration is on z, so each reading's magnitude is just z.
        fun feed(z: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 0f, z)).build())

        // 0.5 is far below the 9.81 of rest, which counts as free fall.
        feed(0.5f)            // free fall…
        Thread.sleep(250)
        // 30 is about 3 × 9.81 ≈ 29.4.
        feed(30f)             // …an impact of about 3 g…
        feed(9.81f)           // …and then lying still for 8 s
        // Real sleeps set the time between readings. 8.1 s passes the 8 s of stillness, and the
        // last 9.81 reading comes after it.
        Thread.sleep(8_100)
        feed(9.81f)

        // The check comes as a full-screen notification; its screen opens on the countdown.
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        // Exactly one notification may carry a fullScreenIntent. Its saved intent is what opens
        // the check screen.
        val check = shadowOf(shadowOf(nm).allNotifications.single { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
        assertEquals(SafetyCheckActivity::class.java.name, check.component?.className)
        val screen = Robolectric.buildActivity(SafetyCheckActivity::class.java, check).setup().get()
        // The countdown is shown starting at "30".
        assertTrue(views(screen.window.decorView).any { (it as? TextView)?.text == "30" })
        // 31 s of looper time runs the 30 s countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))   // nobody answers
        val end = System.currentTimeMillis() + 10_000
        // The SOS goes out over the network, so the test polls until the screen finishes, for at
        // most 10 s.
        while (!screen.isFinishing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(server.sos.containsKey(me.deviceId))
        assertTrue(SosManager.isActive())
    }

    @Test fun answeringImFineSendsNoSos() {
        // Opening the screen with reason "fall" skips detection and goes straight to the check.
        val intent = android.content.Intent(ctx, SafetyCheckActivity::class.java).putExtra(SafetyCheckActivity.EXTRA_REASON, "fall")
        val screen = Robolectric.buildActivity(SafetyCheckActivity::class.java, intent).setup().get()
        val root = screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.first { (it as? android.widget.Button)?.text == "Estoy bien" }.performClick()
        // The countdown is run past its end after the answer, so any SOS left pending would have
        // gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(screen.isFinishing)
        // The server must have recorded no SOS at all.
        assertTrue(server.sos.isEmpty())
    }
}
