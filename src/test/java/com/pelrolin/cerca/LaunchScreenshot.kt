package com.pelrolin.cerca

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.stubs.LectorServer
import com.pelrolin.cerca.stubs.NominatimStandIn
import com.pelrolin.cerca.stubs.WeatherStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start command (README): with the stand-ins of stubs/ running, starts the app from its
 * launcher entry as a user does, follows the activities it hands over to, and writes the window of
 * the one on screen to a PNG (-Dscreenshot.out, default target/screenshot.png). Not a test: the
 * name is outside surefire's default includes, so it runs only when asked for.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchScreenshot {
    @Test
    fun launch() {
        val backend = CercaServer().mount("/cerca/api/rss/", LectorServer()).start()
        CercaApi.baseUrl = backend.apiUrl
        WeatherStandIn().use { _ ->
            NominatimStandIn().use { _ ->
                val app = RuntimeEnvironment.getApplication()
                var intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
                var activity: Activity
                while (true) {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                    activity = Robolectric.buildActivity(cls, intent).setup().get()
                    ShadowLooper.idleMainLooper()
                    if (!activity.isFinishing) break
                    intent = shadowOf(activity).nextStartedActivity ?: break
                }
                Thread.sleep(1500); ShadowLooper.idleMainLooper()
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val out = File(System.getProperty("screenshot.out", "target/screenshot.png")).absoluteFile
                out.parentFile.mkdirs()
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $out ${bmp.width}x${bmp.height} of ${activity.javaClass.name}")
            }
        }
        backend.stop()
    }
}
