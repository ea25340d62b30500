/*
 * Exercises chat between two installs, Ana and Luis, against a CercaServer started per test. setUp
 * registers both installs and joins them in one circle. Each test opens ChatActivity as Ana, then
 * switches to Luis with become and fetches his inbox with ChatInboxPoller.pollNow. The tests cover
 * a text with its notification, a camera photo that arrives across a screen recreation and is
 * opened by the receiver, and a microphone released when the screen is remade during a voice note.
 * chatScreen builds the activity with its extras, and sent reports when Ana's single message
 * reached the SENT state.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore.Identity
import com.pelrolin.cerca.family.ChatInboxPoller
import com.pelrolin.cerca.family.ChatStore
import com.pelrolin.cerca.family.Installs.become
import com.pelrolin.cerca.family.Installs.forgetFileProviderRoots
import com.pelrolin.cerca.family.Installs.install
import com.pelrolin.cerca.family.Installs.waitFor
import com.pelrolin.cerca.family.SharedMediaPayload
import com.pelrolin.cerca.stubs.CercaServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var ana: Identity
    private lateinit var luis: Identity
    private lateinit var cid: String

    @Before fun setUp() {
        // CercaApi must point at this server before any install registers.
        server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl
        // Luis is installed first and Ana last, so screens run as Ana until become switches the
        // app to Luis.
        luis = install(ctx, "Luis")
        ana = install(ctx, "Ana")
        // Ana creates "Casa" and Luis joins with its code; the circle id it yields goes into every
        // chat screen's intent.
        cid = runBlocking {
            val (cid, code) = CercaApi(token = ana.token).createCircle("Casa").getOrThrow()
            CercaApi(token = luis.token).joinCircle(code).getOrThrow(); cid
        }
    }
    @After fun tearDown() = server.stop()

    /** The conversation with [peer], opened as a member row or a chat notification opens it. */
    private fun chatWith(peer: Identity, name: String) = chatScreen(peer, name).get()

    /**
     * Returns the controller, not the activity, so a test can recreate the screen; the extras
     * carry the circle id and the peer's device id, name and public key.
     */
    private fun chatScreen(peer: Identity, name: String) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(ctx, ChatActivity::class.java).putExtra("circle_id", cid).putExtra("peer_device_id", peer.deviceId)
            .putExtra("peer_name", name).putExtra("peer_pubkey", peer.publicKeyBase64)).setup()

    /**
     * True only when Ana's conversation with Luis holds exactly one message in SENT state; false
     * for none or several.
     */
    private fun sent() = ChatStore.conversationWith(ctx, luis.deviceId).singleOrNull()?.state == ChatStore.ChatMessage.State.SENT

    @Test fun aTextSentReachesTheOtherDeviceWhoseInboxDecryptsAndNotifiesIt() {
        val chat = chatWith(luis, "Luis")
        chat.findViewById<EditText>(R.id.input_text).setText("¿Cenamos juntos?")
        chat.findViewById<View>(R.id.btn_send).performClick()
        // Sending runs asynchronously, so the test polls until the message is SENT before
        // switching installs.
        waitFor { sent() }

        become(ctx, luis)
        runBlocking { ChatInboxPoller.pollNow(ctx) }
        assertEquals("¿Cenamos juntos?", ChatStore.conversationWith(ctx, ana.deviceId).single().text)
        // Luis's device holds exactly one notification, titled with the sender's name and showing
        // the text.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("¿Cenamos juntos?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it must open the chat with Ana, identified by her device id.
        assertEquals(ana.deviceId, shadowOf(n.contentIntent).savedIntent.getStringExtra("peer_device_id"))
    }

    @Test fun aPhotoTakenInTheChatIsOpenedByTheOtherSide() {
        val screen = chatScreen(luis, "Luis")
        val chat = screen.get()
        forgetFileProviderRoots()
        chat.findViewById<View>(R.id.btn_attach).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.opt_photo).performClick()
        // The camera app writes its picture where it was asked to and answers OK.
        val camera = shadowOf(chat).nextStartedActivityForResult
        // The camera was handed this Uri in EXTRA_OUTPUT; its last path segment names the capture
        // file under chat_media_capture in filesDir.
        val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(ctx.filesDir, "chat_media_capture/${out.lastPathSegment}").outputStream().use {
            // A 2000×1000 solid-colour picture saved as JPEG at quality 90.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFF57050.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The phone is turned while the camera app is in front: the answer reaches a new screen.
        screen.recreate().get().activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null)
        waitFor { sent() }

        File(ctx.filesDir, "chat_media").deleteRecursively()   // the other phone has no copy of it
        become(ctx, luis)
        runBlocking { ChatInboxPoller.pollNow(ctx) }
        // The received text must parse as a SharedMediaPayload; otherwise the double bang fails
        // the test.
        val media = SharedMediaPayload.tryParse(ChatStore.conversationWith(ctx, ana.deviceId).single().text)!!
        // The notification shows a generic attachment label instead of the payload text.
        assertEquals("📎 Adjunto", shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val his = chatWith(ana, "Ana")
        val list = his.findViewById<RecyclerView>(R.id.messages)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the list to lay out a row, advancing the main looper 50 ms per try.
        while (list.childCount == 0 && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        list.getChildAt(0).findViewById<View>(R.id.media_thumb).performClick()
        // Tapping the thumbnail shows a dialog with a list; the test waits until that list exists.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)   // "Abrir"
        val open = shadowOf(his).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("image/jpeg", open.type)
        // Reads the receiver's cached copy of the media, located by its mediaId.
        val seen = BitmapFactory.decodeFile(his.mediaCacheFile(media.mediaId).path)
        // The 2000×1000 photo arrives as 1600×800, keeping the 2:1 ratio with a long side of 1600.
        assertEquals(1600 to 800, seen.width to seen.height)
    }

    /** Keeps the recorders that a run starts, so it can see whether they were let go. */
    @Implements(MediaRecorder::class)
    class SeenRecorders : ShadowMediaRecorder() {
        @Implementation override fun start() { super.start(); started += this }
        /**
         * started is shared by every instance and run, so the test that uses it clears it first.
         */
        companion object { val started = ArrayList<SeenRecorders>() }
    }

    @Test @Config(shadows = [SeenRecorders::class])
    fun aVoiceNoteBeingRecordedWhenTheChatIsMadeAnewLetsGoOfTheMicrophone() {
        SeenRecorders.started.clear()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = chatScreen(luis, "Luis")
        screen.get().findViewById<View>(R.id.btn_attach).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.opt_audio).performClick()
        // Choosing the audio option must have started exactly one recorder.
        val recorder = SeenRecorders.started.single()
        screen.recreate()   // the recording dialog is lost with the old screen
        // After recreation the recorder that was started must be in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
    }
}
