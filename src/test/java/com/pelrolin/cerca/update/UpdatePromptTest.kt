package com.pelrolin.cerca.update

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.stubs.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val server = UpdateServer().also { UpdateChecker.versionUrl = it.versionUrl }

    @After fun stop() = server.close()

    /**
     * Each call builds a fresh activity and clears earlier dialogs, then polls for up to 5 s. Once
     * the server counts a new hit, it waits 100 ms, idles the looper once more and stops polling.
     * It returns null when no dialog appeared.
     */
    private fun check(): AlertDialog? {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ShadowDialog.reset()
        val before = server.hits.get()
        UpdatePrompt.checkAndPrompt(act, act, manual = false)
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until && ShadowDialog.getLatestDialog() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            if (server.hits.get() > before) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); break }
            Thread.sleep(20)
        }
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test fun newerReleaseShowsPromptOlderDoesNot() {
        // Version 200 ("2.00") must not prompt; version 268 ("2.52") below must.
        server.publish(200, "2.00", ByteArray(10), "antigua")
        assertNull(check())

        server.publish(268, "2.52", ByteArray(2048), "Nueva pantalla")
        val dialog = check()
        assertTrue(dialog!!.isShowing)
        assertEquals(true, UpdateBadgeState.available.value)
    }
}
