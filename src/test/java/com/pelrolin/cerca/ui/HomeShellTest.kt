/*
 * Robolectric tests of the home shell, started from the launcher intent that MainActivity hands
 * over to HomeActivity. startApp and follow assert which activity was started next, build it and
 * run pending main-thread work. views and texts flatten the window into its texts for the checks.
 * The tests cover: the default summary tab, switching to the classic look with its bottom bar, the
 * bell badge for a car aviso, location permission starting detection, the summary's people and
 * place arrival against a local CercaServer, and the news tab's headline order.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheModule
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.NotificationCenter
import com.pelrolin.cerca.assistant.RssModule
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.service.DetectionService
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.stubs.LectorServer
import com.pelrolin.cerca.family.Installs.waitFor
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    /**
     * The getter reads the application again on each use, so it picks up the one Robolectric sets
     * up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the app from its launcher entry and follows the hand-over to HomeActivity. */
    private fun startApp(): HomeActivity {
        // The !! makes the test fail here if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        return follow(main)
    }

    private fun follow(from: AppCompatActivity): HomeActivity {
        // nextStartedActivity takes the intent from the shadow's queue. The assertion stops a
        // wrong hand-over before anything is built from it.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // Idling runs the posted main-thread work, such as fragment commits and first loads,
        // before the test reads any view.
        return Robolectric.buildActivity(HomeActivity::class.java, next).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: AppCompatActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * The fragment currently placed in the shell's host container; the tab checks compare its
     * type.
     */
    private fun AppCompatActivity.host() = supportFragmentManager.findFragmentById(R.id.host)

    @Test fun freshStartLandsOnHomeWithTheSummaryTab() {
        val home = startApp()
        // A fresh install opens the Calma shell, not the classic one.
        assertTrue(home.isCalmaShell())
        assertTrue(home.host() is SummaryFragment)
        assertTrue("Todo bajo control." in texts(home))
    }

    @Test fun switchingTheLookToClassicRestartsHomeWithTheBottomBar() {
        val home = startApp()
        // Drawer foot "Ajustes", then the look item, then "Aspecto clásico (actual con Resumen)".
        (views(home.window.decorView).first { it is TextView && it.text == "Ajustes" }.parent as View).performClick()
        idle()
        home.findViewById<View>(R.id.more_look).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // List position 1 is the classic look. The view argument may be null because only position
        // and id are used here.
        dialog.listView.performItemClick(null, 1, 1)
        // Changing the look restarts HomeActivity; follow checks that a new HomeActivity was
        // started and builds it.
        val classic = follow(home)
        // The classic look is stored as LookStore.MOSAICO.
        assertEquals(LookStore.MOSAICO, LookStore.get(app))
        assertTrue(!classic.isCalmaShell())
        val bar = classic.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(View.VISIBLE, bar.visibility)
        assertNotNull(bar.menu.findItem(R.id.nav_summary))
        assertEquals(R.id.nav_summary, bar.selectedItemId)
        assertTrue(classic.host() is SummaryFragment)
    }

    @Test fun anAvisoFromTheCarModuleShowsOnTheBellAndOpeningItMarksItRead() {
        val home = startApp()
        // An ITV date ten days ahead is what this test expects to produce an aviso.
        CocheStore.save(app, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2020, 100, 0L, 0L,
            nextItvDate = LocalDate.now().plusDays(10).toString())))
        CocheModule.refreshAvisos(app, "c1")
        idle()
        val bell = views(home.window.decorView).first { it.contentDescription == "Avisos" }
        // The badge is read as the second child of the bell's parent.
        val badge = (bell.parent as ViewGroup).getChildAt(1) as TextView
        // A hidden badge counts as zero unread.
        fun shown() = if (badge.visibility == View.VISIBLE) badge.text.toString().toInt() else 0
        val unread = NotificationCenter.unreadCount.value
        // Only "at least one" is checked, so other unread avisos do not break the test. The badge
        // must then match the exact count.
        assertTrue(unread >= 1)
        assertEquals(unread, shown())

        bell.performClick()
        val avisos = Robolectric.buildActivity(AvisosActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        val list = avisos.findViewById<RecyclerView>(R.id.avisos_recycler)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { r -> views(r).any { it is TextView && it.text.startsWith("ITV de Ibiza") } }
        row.performClick()
        idle()
        // The aviso id starts with "itv_v1_", carrying the vehicle id "v1". Opening it must set
        // readAtMs.
        assertNotNull(NotificationCenter.listAll(app).single { it.id.startsWith("itv_v1_") }.readAtMs)
        assertEquals(unread - 1, NotificationCenter.unreadCount.value)
        assertEquals(unread - 1, shown())
    }

    @Test fun grantingLocationAtTheStartStartsDetection() {
        val home = startApp()
        // Services started during launch are cleared, so the checks below see only what this
        // permission flow starts.
        shadowOf(app).clearStartedServices()
        // The first AlertDialog still showing is taken as the location request, and its positive
        // button leads to the system prompt.
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { it.isShowing }
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val req = shadowOf(home).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in req.requestedPermissions)
        // Nothing is started before the user answers the system prompt.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        // IntArray zeros are PERMISSION_GRANTED (0) for every requested permission, which
        // simulates the user granting all of them.
        home.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        assertEquals(DetectionService.ACTION_START, shadowOf(app).nextStartedService?.action)
    }

    @Test fun theSummaryListsTheOthersBeforeMeAndTellsWhoIsAtACirclePlace() {
        val server = CercaServer().start()
        try {
            CercaApi.baseUrl = server.apiUrl
            // install creates a new identity for the name. Each CercaApi built here talks to the
            // server as that identity.
            fun api(name: String) = CercaApi(token = com.pelrolin.cerca.family.Installs.install(app, name).token)
            val luis = api("Luis")
            val ana = api("Ana")
            val (circleId, code) = runBlocking { ana.createCircle("Casa").getOrThrow() }
            // The place has a 150 m radius. Luis, 0.0005° further north (about 55 m), is inside
            // it. Ana, about 3 km away, is not.
            server.addPlace(circleId, "Colegio", 40.4200, -3.7000, 150)
            runBlocking {
                luis.joinCircle(code).getOrThrow()
                luis.updateLocation(CercaApi.LocationUpdate(40.4205, -3.7000, 5f, 70, 0f, false, null, CercaApi.Activity.Still)).getOrThrow()
                ana.updateLocation(CercaApi.LocationUpdate(40.4500, -3.6800, 5f, 70, 0f, false, null, CercaApi.Activity.Still)).getOrThrow()
            }
            val home = startApp()
            // The places tile and the people card load apart: wait for both.
            waitFor { texts(home).any { it.startsWith("Luis llegó a Colegio") } && "Luis, Ana" in texts(home) }
        } finally { server.stop() }
    }

    @Test fun theNewsTabListsTheServedHeadlinesNewestFirst() {
        // LectorServer is mounted under the rss path, so feed requests made through CercaApi reach
        // it.
        val server = CercaServer().mount("/cerca/api/rss/", LectorServer()).start()
        try {
            CercaApi.baseUrl = server.apiUrl
            // "news" as the start page makes HomeActivity open NewsFragment in the host.
            StartPageStore.set(app, "news")
            // Follow a web as a user does with "/rss <web>".
            runBlocking { RssModule.run(app, "", javaClass.getResource("/news/feed.xml")!!.toString()) }
            val home = startApp()
            assertTrue(home.host() is NewsFragment)
            waitFor { "La lluvia vuelve el fin de semana" in texts(home) }
            val shown = texts(home)
            val rain = shown.indexOf("La lluvia vuelve el fin de semana")
            val bike = shown.indexOf("Abre el nuevo carril bici del puerto")
            // The range check proves both headlines are present and that the newer one comes
            // first: a missing headline gives index -1 and fails it.
            assertTrue(rain in 0 until bike)
            // No load error message may appear.
            assertNull(shown.firstOrNull { it.startsWith("No se han podido") })
        } finally { server.stop() }
    }
}
