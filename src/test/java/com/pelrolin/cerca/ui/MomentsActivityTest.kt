/*
 * Robolectric end-to-end test of MomentsActivity against a local CercaServer, which setUp starts
 * and sets as CercaApi.baseUrl before each test. Two installs, Ana and Luis, share a circle. Ana
 * publishes a captioned moment from two gallery photos. After become switches the device to Luis,
 * he sees it, likes it and comments. Switched back to Ana, the test reads the likes, the comment
 * and a photo through the Moments API to prove they reached the server.
 */
package com.pelrolin.cerca.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.Installs.become
import com.pelrolin.cerca.family.Installs.install
import com.pelrolin.cerca.family.Installs.waitFor
import com.pelrolin.cerca.family.Moments
import com.pelrolin.cerca.stubs.CercaServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MomentsActivityTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    /**
     * Writes a solid-colour 40x30 JPEG into the cache directory and returns its file Uri. The
     * colours only make the two files differ.
     */
    private fun photo(name: String, color: Int): Uri {
        val f = File(ctx.cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(f)
    }

    /**
     * Depth-first search for the first view of the given type that satisfies pred, or null.
     */
    private fun <T : View> View.find(type: Class<T>, pred: (T) -> Boolean): T? {
        if (type.isInstance(this) && pred(type.cast(this)!!)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, pred)?.let { return it }
        return null
    }

    @Test fun aMomentWithTwoPhotosIsListedOpenedLikedAndCommentedByAnotherDevice() {
        val luis = install(ctx, "Luis")
        val ana = install(ctx, "Ana")
        val cid = runBlocking {
            val (cid, code) = CercaApi(token = ana.token).createCircle("Casa").getOrThrow()
            // The block returns the circle id; the invite code is only used for Luis's join.
            CercaApi(token = luis.token).joinCircle(code).getOrThrow(); cid
        }
        // Ana picks two photos from the gallery and publishes them.
        val start = Intent(ctx, MomentsActivity::class.java).putExtra(MomentsActivity.EXTRA_CIRCLE_ID, cid)
        val pub = Robolectric.buildActivity(MomentsActivity::class.java, start).setup().get()
        // The list's first child is the add entry. Its click starts a picker for a result.
        pub.list.getChildAt(0).performClick()
        val pick = shadowOf(pub).nextStartedActivityForResult
        val picked = Intent().apply {
            // Two ClipData items stand for a multiple selection from the gallery.
            clipData = ClipData.newRawUri("", photo("a.jpg", 0xFF2F80ED.toInt())).apply { addItem(ClipData.Item(photo("b.jpg", 0xFFF57050.toInt()))) }
        }
        // Hands the picked photos back to the activity as the picker's result. The caption dialog
        // is expected to follow.
        shadowOf(pub).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(android.R.id.content)!!.find(EditText::class.java) { it.hint == "Pie de foto" }!!.setText("En la playa")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The moment is listed only after the upload finishes.
        waitFor { pub.moments.isNotEmpty() }
        val momentId = pub.moments.single().id

        // Luis opens the moments, sees both photos, likes it and comments.
        become(ctx, luis)
        val view = Robolectric.buildActivity(MomentsActivity::class.java, start).setup().get()
        // Each card is tagged with its moment id.
        waitFor { view.list.findViewWithTag<View>(momentId) != null }
        val m = view.moments.single()
        assertEquals(2, m.photos)
        assertEquals("En la playa", m.caption)
        val card = view.list.findViewWithTag<View>(momentId)
        // Waits until the photo has been downloaded and set on the card.
        waitFor { card.find(ImageView::class.java) { it.contentDescription == "Foto" }!!.drawable != null }
        card.find(ImageView::class.java) { it.contentDescription == "Me gusta" }!!.performClick()
        card.find(ImageView::class.java) { it.contentDescription == "Comentarios" }!!.performClick()
        val comments = ShadowDialog.getLatestDialog() as AlertDialog
        comments.findViewById<View>(android.R.id.content)!!.find(EditText::class.java) { true }!!.setText("¡Qué bonito!")
        comments.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The comment count is read from the listed moment object, while the likers are read back
        // from the server.
        waitFor { m.comments == 1 && runBlocking { Moments.list(cid).getOrThrow() }.single().likers == listOf("Luis") }

        become(ctx, ana)
        val seen = runBlocking { Moments.list(cid).getOrThrow() }.single()
        assertEquals(listOf("Luis"), seen.likers)
        val said = runBlocking { Moments.comments(seen).getOrThrow() }.single()
        assertEquals("¡Qué bonito!", said.text)
        assertEquals("Luis", said.senderName)
        // Index 1 is the second photo at full size, which must be retrievable.
        assertNotNull(runBlocking { Moments.photo(ctx, seen, 1, thumb = false) })
    }
}
