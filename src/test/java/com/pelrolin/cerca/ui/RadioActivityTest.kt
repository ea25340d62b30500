package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import com.pelrolin.cerca.service.RadioService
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

    @Test fun autoplayPlaysTheSavedStationAndRemembersIt() {
        ctx.getSharedPreferences("cerca_radio", Context.MODE_PRIVATE).edit()
            .putString("favs", """[{"name":"Jazz FM","url":"https://stream.example/jazz"}]""").apply()
        Robolectric.buildActivity(RadioActivity::class.java,
            Intent(ctx, RadioActivity::class.java).putExtra("autoplay", "jazz fm")).setup()
        // The app's start also starts DetectionService; the radio's start is the one for RadioService.
        val started = generateSequence { shadowOf(ctx).nextStartedService }
            .first { it.component?.className == RadioService::class.java.name }
        assertEquals("https://stream.example/jazz", started.getStringExtra("url"))
        assertEquals("Jazz FM", StartPageStore.radioStation(ctx))
    }
}
