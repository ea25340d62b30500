/*
 * An end-to-end test of ringing a circle member's phone, with two installs sharing one process and
 * a local CercaServer. The caller's side runs first: two identities are registered, Ana creates a
 * circle, Luis joins it, and MembersActivity is driven through the ring dialog. The test then
 * switches to Ana's identity with become and hands a "ring" RemoteMessage straight to
 * CercaMessagingService. The posted notification's full-screen intent is opened as AlarmActivity,
 * and the test checks its title and that silencing it ends the alarm.
 */
package com.pelrolin.cerca.family

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.Installs.become
import com.pelrolin.cerca.family.Installs.install
import com.pelrolin.cerca.family.Installs.waitFor
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.ui.AlarmActivity
import com.pelrolin.cerca.ui.MembersActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CercaMessagingServiceTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * A new server is started for each test, and baseUrl is pointed at it before any request, so
     * every CercaApi call in the test reaches this server.
     */
    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    @Test fun aRingFromAMemberRowRingsTheirPhoneUntilTheAlarmIsSilenced() {
        val ana = install(ctx, "Ana")
        val luis = install(ctx, "Luis")
        val cid = runBlocking {
            // The block returns cid because MembersActivity needs it as an extra. The invite code
            // from Ana's new circle is what lets Luis join it.
            val (cid, code) = CercaApi(token = ana.token).createCircle("Casa").getOrThrow()
            CercaApi(token = luis.token).joinCircle(code).getOrThrow(); cid
        }
        // Luis rings Ana from her row of the members list.
        val members = Robolectric.buildActivity(MembersActivity::class.java,
            Intent(ctx, MembersActivity::class.java).putExtra(MembersActivity.EXTRA_CIRCLE_ID, cid)).setup().get()
        val list = members.findViewById<RecyclerView>(R.id.members)
        // The rows load asynchronously from the server. The loop alternates real sleeps, which let
        // IO work finish, with 50 ms of main-looper time, for at most 10 s. If the list never
        // reaches two rows, getChildAt(1) returns null and the click below throws.
        val end = System.currentTimeMillis() + 10_000
        while (list.childCount < 2 && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // Index 1 is the second row. The toast checked below confirms it was Ana's.
        list.getChildAt(1).findViewById<View>(R.id.btn_ring).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)   // "Hacer sonar su móvil"
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The toast names Ana only after the ring request has gone through, so waiting for it
        // orders the server call before the switch to Ana's phone.
        waitFor { ShadowToast.getTextOfLatestToast() == "Sonando móvil de Ana…" }

        // Ana's phone, locked, gets the "ring" push as the platform hands it over.
        become(ctx, ana)
        // With the keyguard locked, the alarm is reached through the notification's
        // fullScreenIntent, which is what the test opens below.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildService(CercaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("cerca").addData("kind", "ring").build())
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java,
            shadowOf(nm.allNotifications.single().fullScreenIntent).savedIntent).setup().get()
        // The push carries only kind=ring. The caller's name in the title does not come from the
        // message itself.
        assertEquals("Luis te busca", alarm.findViewById<TextView>(R.id.alarm_title).text.toString())
        alarm.findViewById<View>(R.id.btn_silence).performClick()
        // Silencing must both finish the screen and remove the notification. The next assertion
        // checks that none is left.
        assertTrue(alarm.isFinishing)
        assertTrue(nm.allNotifications.isEmpty())
    }
}
