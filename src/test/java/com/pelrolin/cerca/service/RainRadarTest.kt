/*
 * Tests how RainRadar picks its frames against RadarStandIn. Fresh mosaic frames for a zone are
 * used over RainViewer frames. When the mosaic is hours old, the RainViewer past and forecast
 * frames are used instead. RadarMosaicOverlay then downloads the chosen frames. Timestamps are in
 * seconds, relative to now.
 */
package com.pelrolin.cerca.service

import com.pelrolin.cerca.stubs.RadarStandIn
import com.pelrolin.cerca.ui.RadarMosaicOverlay
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RainRadarTest {
    private val radar = RadarStandIn()
    private val now = System.currentTimeMillis() / 1000
    /**
     * A blank 4×4 PNG serves as every frame image.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()

    @After fun tearDown() = radar.close()

    @Test fun aFreshOwnMosaicIsUsedAndItsFramesAreDownloadedForTheOverlay() = runBlocking {
        radar.provideZona("peninsula", 44.0, 35.0, -10.0, 5.0)
        radar.provideMosaicFrame(now - 900, mapOf("peninsula" to png))
        radar.provideMosaicFrame(now - 300, mapOf("peninsula" to png))
        radar.provideRainViewerFrame(now - 600, png)
        assertTrue(RainRadar.refresh())
        assertTrue(RainRadar.mosaico)
        // The RainViewer frame at now − 600 is left out once the mosaic is used.
        assertEquals(listOf(now - 900, now - 300), RainRadar.frames.map { it.ts })
        val overlay = RadarMosaicOverlay()
        val progress = mutableListOf<Int>()
        overlay.bajarTodas { k, _ -> progress += k }
        // Two frames give progress values 0, 1 and 2, one more call than there are frames.
        assertEquals(listOf(0, 1, 2), progress)
        assertTrue(overlay.prepara(1))
        // Index 1 is the last of the two frames, so preparing index 2 fails.
        assertFalse(overlay.prepara(2))
    }

    @Test fun aStaleMosaicFallsBackToRainViewerFrames() = runBlocking {
        radar.provideZona("peninsula", 44.0, 35.0, -10.0, 5.0)
        // A frame three hours old (10,800 s) is too stale to use.
        radar.provideMosaicFrame(now - 3 * 3600, mapOf("peninsula" to png))
        radar.provideRainViewerFrame(now - 600, png)
        radar.provideRainViewerFrame(now + 600, png, forecast = true)
        assertTrue(RainRadar.refresh())
        assertFalse(RainRadar.mosaico)
        assertEquals(listOf(now - 600, now + 600), RainRadar.frames.map { it.ts })
        // Index 0 is the now − 600 frame. Index 1 is the forecast at now + 600.
        assertEquals(0, RainRadar.getLatestPastIndex())
    }
}
