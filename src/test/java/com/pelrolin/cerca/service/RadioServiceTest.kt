/*
 * Checks that RadioService follows a station link's redirect and plays the relay over https.
 * RadioStreamStandIn serves a redirect from the station host to a plain-http relay URL and a byte
 * body at that path. The shadow MediaPlayer only knows the https form of that URL. The test starts
 * the service as RadioService.play requests, waits while it is LOADING, and expects PLAYING with a
 * "En directo" foreground notification.
 */
package com.pelrolin.cerca.service

import android.app.Notification
import android.os.Looper
import com.pelrolin.cerca.stubs.RadioStreamStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun playingFollowsTheStationsRedirectsToItsSecureStream() = RadioStreamStandIn("radio.example", "relay.example").use { s ->
        // The station's link sends to a relay over plain http, which the player must take over https.
        s.redirect("/jazz", "http://relay.example/live/jazz.mp3")
        s.stream("/live/jazz.mp3", ByteArray(2048) { (it % 251).toByte() })
        // Media info is registered only for the https relay URL, the only source the shadow player
        // knows, so reaching PLAYING shows the player was given that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://relay.example/live/jazz.mp3"), ShadowMediaPlayer.MediaInfo(-1, 0))
        RadioService.play(app, "Jazz FM", "http://radio.example/jazz")
        // Drains started-service intents until the one for RadioService. first throws if play
        // started none.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == RadioService::class.java.name }
        val svc = Robolectric.buildService(RadioService::class.java, start).create().startCommand(0, 1).get()

        val until = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the phase to leave LOADING, then asserts on whatever state was
        // reached.
        while (RadioService.state.value.phase == RadioService.Phase.LOADING && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        // The state keeps the station's name and original link, not the relay URL.
        assertEquals(RadioService.State(RadioService.Phase.PLAYING, "Jazz FM", "http://radio.example/jazz"), RadioService.state.value)
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("En directo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
