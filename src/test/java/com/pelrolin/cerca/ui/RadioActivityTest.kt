/*
 * Robolectric tests of RadioActivity. The first checks the "autoplay" extra: a station name plays
 * the matching saved favourite, and an empty value plays the last one played. The second searches
 * a local radio directory, lists the matching stations and starts RadioService with the chosen
 * stream's url. Both read started services from the shadow application's queue, skipping any
 * service other than RadioService.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelrolin.cerca.service.RadioService
import com.pelrolin.cerca.stubs.RadioDirectoryStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun autoplayPlaysTheSavedStationAndAnEmptyOneTheLastPlayed() {
        // Favourites are stored as a JSON array of name and url under "favs" in the "cerca_radio"
        // preferences.
        ctx.getSharedPreferences("cerca_radio", Context.MODE_PRIVATE).edit()
            .putString("favs", """[{"name":"Jazz FM","url":"https://stream.example/jazz"},{"name":"COPE","url":"https://stream.example/cope"}]""").apply()
        StartPageStore.setRadioStation(ctx, "COPE")
        // The app's start also starts DetectionService; the radio's start is the one for RadioService.
        fun played(autoplay: String): String? {
            // Building the activity is enough to trigger autoplay; the activity itself is not
            // kept.
            Robolectric.buildActivity(RadioActivity::class.java, Intent(ctx, RadioActivity::class.java).putExtra("autoplay", autoplay)).setup()
            // generateSequence takes queued service starts until the queue returns null. first
            // then throws if no RadioService start was queued, which fails the test.
            return generateSequence { shadowOf(ctx).nextStartedService }
                .first { it.component?.className == RadioService::class.java.name }.getStringExtra("url")
        }
        // The lowercase "jazz fm" still picks the favourite named "Jazz FM".
        assertEquals("https://stream.example/jazz", played("jazz fm"))
        // The station chosen for the start page stays; «la última que sonó» ("") plays Jazz FM again.
        assertEquals("COPE", StartPageStore.radioStation(ctx))
        assertEquals("https://stream.example/jazz", played(""))
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun searchListsTheServedStationsAndPlayingOneStartsTheService() = RadioDirectoryStandIn().use { dir ->
        dir.provide("Jazz FM", "UK", "https://stream.example/jazzfm", listOf("jazz"), clicks = 50)
        dir.provide("Radio Swing", "Spain", "https://stream.example/swing", listOf("jazz", "swing"), clicks = 90)
        dir.provide("Rock FM", "Spain", "https://stream.example/rock", listOf("rock"), clicks = 99)
        val a = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        views(a.window.decorView).filterIsInstance<EditText>().single().setText("jazz")
        views(a.window.decorView).filterIsInstance<Button>().first { it.text == "Buscar" }.performClick()
        // Buttons and edit fields are left out, so only labels and result rows remain.
        fun rows() = views(a.findViewById(android.R.id.content)).filterIsInstance<TextView>().filter { it !is Button && it !is EditText }.map { it.text.toString() }
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, running main-looper work between sleeps, until the results header
        // appears.
        while ("Resultados" !in rows() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The name pass finds Jazz FM; the genre pass adds Radio Swing.
        assertEquals(listOf("Resultados", "Jazz FM · UK", "Radio Swing · Spain"), rows().dropWhile { it != "Resultados" })

        // Tapping a result row is what starts playback.
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text == "Radio Swing · Spain" }.performClick()
        val started = generateSequence { shadowOf(ctx).nextStartedService }
            .first { it.component?.className == RadioService::class.java.name }
        assertEquals("https://stream.example/swing", started.getStringExtra("url"))
    }
}
