/*
 * Checks CircleFitnessActivity against a CercaServer started per test. install resets the app's
 * identity, registers it as a new device and returns an API client holding its token.
 * circleWithSteps uses install to build a circle of Ana and Luis, uploads each member's steps for
 * today and leaves Luis as the current device. The tests then read the ranking rows and the
 * progress shown for a newly created challenge.
 */
package com.pelrolin.cerca.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.family.Installs.waitFor
import java.time.LocalDate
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CircleFitnessActivityTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Today's date as an ISO string, the day every step upload is stored under.
     */
    private val today = LocalDate.now().toString()

    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    /**
     * Each call replaces the app's single identity, so the last install is the one the screen runs
     * as; the registration result is stored before the token is read.
     */
    private fun install(name: String): CercaApi = runBlocking {
        CercaIdentityStore.reset(ctx)
        CercaIdentityStore.setDisplayName(ctx, name)
        val id = CercaIdentityStore.identity.value!!
        CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, id.displayName, id.publicKeyBase64).getOrThrow())
        CercaApi(token = CercaIdentityStore.identity.value!!.token)
    }

    /** Ana's circle with Luis; Ana walked [ana] steps today and Luis [luis]. The last install (Luis) opens the screen. */
    private fun circleWithSteps(ana: Long, luis: Long): String = runBlocking {
        val a = install("Ana")
        val (cid, code) = a.createCircle("Casa").getOrThrow()
        a.uploadFitnessDay(today, ana).getOrThrow()
        val l = install("Luis")
        l.joinCircle(code).getOrThrow()
        l.uploadFitnessDay(today, luis).getOrThrow()
        cid
    }

    private fun open(cid: String) = Robolectric.buildActivity(CircleFitnessActivity::class.java,
        Intent(ctx, CircleFitnessActivity::class.java).putExtra("circle_id", cid)).setup().get()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun theRankingOrdersMembersByTheStepsUploaded() {
        val a = open(circleWithSteps(ana = 4_000, luis = 9_500))
        val list = a.findViewById<RecyclerView>(R.id.list)
        // Waits until the ranking adapter holds both members.
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }
        val rows = (0 until 2).map { i ->
            val vh = list.adapter!!.createViewHolder(list, 0)
            @Suppress("UNCHECKED_CAST")
            (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(vh, i)
            listOf(R.id.rank, R.id.name, R.id.steps).map { vh.itemView.findViewById<TextView>(it).text.toString() }
        }
        // Luis, with 9,500 steps, ranks first; counts are shown with a dot as the thousands
        // separator.
        assertEquals(listOf(listOf("🥇", "Luis", "9.500"), listOf("🥈", "Ana", "4.000")), rows)
    }

    @Test fun aNewChallengeShowsEachMembersProgress() {
        val a = open(circleWithSteps(ana = 4_000, luis = 9_500))
        a.findViewById<View>(R.id.fab_new_challenge).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = mutableListOf<EditText>()
        // Collects the dialog's EditTexts depth-first, in view order.
        fun collect(v: View) { if (v is EditText) fields += v else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(dialog.window!!.decorView)
        // The first field takes the challenge's title and the second its step goal of 8,000.
        fields[0].setText("Semana activa"); fields[1].setText("8000")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val box = a.findViewById<LinearLayout>(R.id.challenges_container)
        // Creating the challenge is asynchronous; the test waits until the container holds its one
        // card.
        waitFor { box.childCount == 1 }
        val shown = texts(box)
        assertEquals("Semana activa", shown[0])
        // The status is whichever line starts with the trophy or reads "En juego"; Luis, at 9,500
        // against the 8,000 goal, is expected as the winner.
        assertEquals("🏆 Gana Luis", shown.first { it.startsWith("🏆") || it == "En juego" })
        // Progress lines read "name · steps", highest first; the "Meta" line also contains " · "
        // and is left out.
        assertEquals(listOf("Luis · 9.500", "Ana · 4.000"), shown.filter { " · " in it && !it.startsWith("Meta") })
    }
}
