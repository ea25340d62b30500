package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.SelfChatStore
import com.pelrolin.cerca.stubs.FuelPriceStandIn
import com.pelrolin.cerca.family.Installs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelfChatActivityTest {
    private val prices = FuelPriceStandIn()
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun tearDown() = prices.close()

    @Test fun typedLinesRunAsCommandsAndHintsFollowTheSlash() {
        GasolinaModule.sourceUrl = prices.url
        // A single station with a diesel price of 1.399.
        prices.provide("CEPSA", "AVENIDA 2", "Madrid", "24H", 40.4200, -3.7000, mapOf("Precio Gasoleo A" to 1.399))
        val a = Robolectric.buildActivity(SelfChatActivity::class.java,
            Intent(ctx, SelfChatActivity::class.java).putExtra("self_circle_id", "c1").putExtra("self_circle_name", "Casa")).setup().get()
        val input = a.findViewById<TextInputEditText>(R.id.input_text)
        val send = a.findViewById<MaterialButton>(R.id.btn_send)
        fun notes() = SelfChatStore.load(ctx, "c1")

        input.setText("/ga")
        // The hints view is the sibling just before the send button's parent inside its own
        // parent; typing "/ga" shows it.
        val hints = (send.parent as View).let { (it.parent as android.view.ViewGroup).getChildAt((it.parent as android.view.ViewGroup).indexOfChild(it) - 1) }
        assertEquals(View.VISIBLE, hints.visibility)

        input.setText("/gas diesel"); send.performClick()
        // The command is note 0 and its answer is note 2.
        waitFor { notes().size >= 3 }
        assertEquals("/gas diesel", notes()[0].text)
        // 1.399 is printed with a comma decimal: "1,399 €/l".
        assertTrue(notes()[2].text.startsWith("CEPSA · 1,399 €/l"))
        assertEquals(GasolinaModule.navigationUri(40.42, -3.7), notes()[2].tapUrl)

        input.setText("una nota"); send.performClick()
        input.setText("/nada"); send.performClick()
        // Notes 3 to 5 are the plain note, the unknown command and its error.
        waitFor { notes().size >= 6 }
        assertEquals(listOf("una nota", "/nada"), notes().subList(3, 5).map { it.text })
        assertEquals(SelfChatStore.Note.Kind.ERROR, notes()[5].kind)
        assertTrue(notes()[5].text.startsWith("Comando desconocido: /nada"))
    }

    @Test fun cocheTakesDecimalsTypedInItsFormsAndWrittenWithAComma() {
        // Vehicle v1 exists before the activity opens, so /coche commands have a car to act on.
        CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat Ibiza", 2018, 50_000, 0L, 0L, CocheStore.FuelType.DIESEL)))
        val a = Robolectric.buildActivity(SelfChatActivity::class.java,
            Intent(ctx, SelfChatActivity::class.java).putExtra("self_circle_id", "c1")).setup().get()
        val input = a.findViewById<TextInputEditText>(R.id.input_text)
        val send = a.findViewById<MaterialButton>(R.id.btn_send)
        // Fields are split by "||". The last one, "89,50", is written with a comma and must be
        // stored as 89.5.
        input.setText("/coche servicio 1||Aceite de motor (diésel)||2026-12-01||50000||89,50"); send.performClick()
        waitFor { CocheStore.servicesFor(ctx, "c1", "v1").isNotEmpty() }
        assertEquals(89.5, CocheStore.servicesFor(ctx, "c1", "v1").single().cost)

        input.setText("/coche repostaje"); send.performClick()
        // /coche repostaje opens a dialog rather than writing a note.
        waitFor { ShadowDialog.getLatestDialog() != null }
        // Collects a view and all its descendants, depth first.
        fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val litros = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextInputLayout>().first { it.hint == "Litros" }.editText!!
        litros.requestFocus()
        // As a keyboard types it: the field's own key listener decides what goes in.
        for (code in listOf(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5)) {
            litros.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); litros.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        assertEquals("38.5", litros.text.toString())
    }
}
