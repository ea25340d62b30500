/*
 * Drives the car screen and the /coche notebook command under Robolectric, checking that cars,
 * refuels, faults, service invoices, cars assigned by an admin and ITV notices show up where the
 * user would see them. Most tests set the active circle to c1, seed CocheStore directly through
 * saveCar, then open CocheActivity and reach its actions through the overflow popup (menuAction)
 * or through buttons found by content description. Dialogs are read from ShadowDialog's latest
 * dialog. Several answers arrive asynchronously, so nextDialog and waitFor poll until the expected
 * dialog or text appears before each assertion.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AvisosWorker
import com.pelrolin.cerca.assistant.CocheModule
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.CommandResult
import com.pelrolin.cerca.assistant.NotificationCenter
import com.pelrolin.cerca.assistant.SelfChatStore
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.Installs
import com.pelrolin.cerca.family.VaultSync
import com.pelrolin.cerca.stubs.CercaServer
import com.pelrolin.cerca.family.Installs.waitFor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CocheActivityTest {
    /**
     * The Robolectric application, passed to every store, activity and worker in these tests.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Flattens a view tree depth-first, parent before children, so one scan covers every
     * descendant; a view that is not a ViewGroup yields only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Texts of every TextView in the same order, so assertions match displayed wording instead of
     * view ids.
     */
    private fun texts(v: View) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * The cast fails if no dialog has been shown yet or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /** The latest dialog, once it is a new one (commands answer from a coroutine). */
    private fun nextDialog(after: android.app.Dialog?): AlertDialog { waitFor { ShadowDialog.getLatestDialog() !== after }; return dialog() }
    /**
     * Finds an input by its TextInputLayout hint; first throws if no layout has that hint, and
     * editText!! fails if the layout holds no EditText.
     */
    private fun field(d: AlertDialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<TextInputLayout>().first { it.hint == hint }.editText!!
    /**
     * Taps the list row at position item, using the position as the row id too and passing no row
     * view.
     */
    private fun pick(d: AlertDialog, item: Int) = d.listView.performItemClick(null, item, item.toLong())

    /**
     * Sets the active circle to c1 before launching, so the screen opens on the circle the tests
     * seed.
     */
    private fun cocheScreen(): CocheActivity {
        ActiveCircleStore.set(ctx, "c1")
        return Robolectric.buildActivity(CocheActivity::class.java).setup().get()
    }

    /**
     * Opens the overflow through the button described as Más acciones, finds the ListView in the
     * popup Robolectric recorded last, and taps the row whose MenuItem has the given id; idling
     * the main looper afterwards lets the caller read the resulting dialog at once.
     */
    private fun menuAction(a: CocheActivity, id: Int) {
        views(a.window.decorView).first { it.contentDescription == "Más acciones" }.performClick()
        val list = views(shadowOf(ctx).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        // first throws when the id is not among the popup's items, so a missing action fails here.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }
        list.performItemClick(null, pos, pos.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Replaces c1's stored list with one active diesel car, id v1, at 50 000 km; tests that add
     * refuels, services or faults key them to v1, and itv fills nextItvDate.
     */
    private fun saveCar(itv: String? = null) = CocheStore.save(ctx, "c1", listOf(CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018,
        50_000, 0L, 0L, CocheStore.FuelType.DIESEL, nextItvDate = itv, isActive = true)))

    /**
     * Starts from the notebook chat. Sending /coche with no cars shows a menu whose positive
     * button adds a car. Submitting the form is recorded as a /coche add note, and the car then
     * appears on CocheActivity.
     */
    @Test fun cocheTypedInTheNotebookAddsACarThatCocheActivityShows() {
        val chat = Robolectric.buildActivity(SelfChatActivity::class.java,
            Intent(ctx, SelfChatActivity::class.java).putExtra("self_circle_id", "c1")).setup().get()
        val input = chat.findViewById<EditText>(R.id.input_text)
        val send = chat.findViewById<MaterialButton>(R.id.btn_send)
        input.setText("/coche"); send.performClick()
        val menu = nextDialog(null)
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // "Añadir coche", the default with no cars
        // nextDialog(menu) waits until the form has replaced the menu as the latest dialog.
        val form = nextDialog(menu)
        field(form, "Apodo").setText("Ibiza"); field(form, "Marca y modelo").setText("Seat Ibiza")
        field(form, "Año matriculación").setText("2018"); field(form, "Km actuales").setText("50000")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fun notes() = SelfChatStore.load(ctx, "c1")
        waitFor { notes().any { it.text.startsWith("✅ Añadido: Ibiza") } }
        // Fields are joined with ||. The fuel reads Gasolina although the test never set it, so
        // that is the form's default, and the untouched last field leaves an empty part after the
        // final ||.
        assertEquals("/coche add Ibiza||Seat Ibiza||2018||50000||Gasolina||", notes().map { it.text }.last { it.startsWith("/coche add") })
        assertTrue(notes().last().text.startsWith("✅ Añadido: Ibiza"))

        input.setText("/coche revisar"); send.performClick()
        // An unknown subcommand is answered with an ERROR note that quotes the word.
        waitFor { notes().last().kind == SelfChatStore.Note.Kind.ERROR }
        assertEquals("Opción desconocida: \"revisar\".", notes().last().text)

        // The car added from the chat must appear on the car screen, with make-model and year
        // joined on one line.
        val a = cocheScreen()
        waitFor { "Ibiza" in texts(a.window.decorView) }
        assertTrue(texts(a.window.decorView).contains("Seat Ibiza · 2018"))
    }

    /**
     * Adds a car from the screen's add button with an ITV date twelve days after today's
     * LocalDate. The card must show that date with a relative suffix counted from the day the test
     * runs.
     */
    @Test fun aCarAddedThroughItsFormShowsItsItvWhenNear() {
        val a = cocheScreen()
        views(a.window.decorView).first { it.contentDescription == "Añadir coche" }.performClick()
        val form = nextDialog(null)
        val itv = LocalDate.now().plusDays(12)
        field(form, "Apodo").setText("León"); field(form, "Año matriculación").setText("2021")
        field(form, "Próxima ITV (opcional)").setText(itv.toString())
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "León" in texts(a.window.decorView) }
        val card = texts(a.findViewById(R.id.coches_recycler))
        // The first argument is the failure message, so a mismatch prints every text on the card.
        assertTrue(card.toString(), card.any { it.startsWith("ITV: ") && it.endsWith(" · en 12 días") })
    }

    /**
     * Seeds a refuel 20 days back at 50 000 km, then records one at 50 600 km with 36 litres. The
     * report divides 36 litres by the 600 km driven: 36 / 600 × 100 = 6.0 l per 100 km, written
     * with a decimal comma.
     */
    @Test fun aRefuelSavedShowsTheConsumptionReport() {
        saveCar()
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r1", "v1", LocalDate.now().minusDays(20).toString(), 50_000, 40.0, 58.0,
            CocheStore.FuelType.DIESEL, null, 0L))
        val a = cocheScreen()
        menuAction(a, R.id.act_refuel)
        val editor = dialog()
        field(editor, "Km").setText("50600"); field(editor, "Litros").setText("36"); field(editor, "Importe (€)").setText("52,20")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the report shown after saving become the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val report = dialog()
        assertTrue(texts(report.window!!.decorView).contains("Repostaje guardado"))
        val msg = report.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.contains("Diésel: 6,0 l cada 100 km (este repostaje, 600 km)"))
        // Saving a refuel also moves the car's odometer to the new reading.
        assertEquals(50_600, CocheStore.load(ctx, "c1").single().km)
    }

    /**
     * Adds a fault through the faults dialog and checks that the card lists it with its count.
     * Marking it resolved must clear it from both the card and FaultsUi.openTitles.
     */
    @Test fun aFaultShowsOnTheCardUntilItIsResolved() {
        saveCar()
        val a = cocheScreen()
        fun card() = texts(a.findViewById(R.id.coches_recycler))
        menuAction(a, R.id.act_faults)
        val list = dialog()
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // Añadir
        val add = nextDialog(list)
        // single() expects the add dialog to hold exactly one EditText.
        views(add.window!!.decorView).filterIsInstance<EditText>().single().setText("Ruido al frenar")
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { card().any { it.startsWith("Averías") } }
        assertTrue(card().contains("Averías sin resolver (1): Ruido al frenar"))

        menuAction(a, R.id.act_faults)
        // Taps the first fault in the list; idling lets its action dialog replace the list before
        // the next pick.
        pick(dialog(), 0); shadowOf(Looper.getMainLooper()).idle()
        pick(dialog(), 0)                                                   // Marcar resuelta
        waitFor { card().none { it.startsWith("Averías") } }
        assertFalse(card().any { it.startsWith("Averías") })
        assertTrue(FaultsUi.openTitles(ctx, "c1", "v1").isEmpty())
    }

    /**
     * Runs against a local CercaServer. A signed-up account gives VaultSync a key, which
     * keyOrNull!! requires. A PDF sealed with that key is stored as a vault blob, and a service
     * references it in invoicesJson. Viewing must decrypt it into the cache and open it through
     * the FileProvider; deleting must remove both the service and the blob.
     */
    @Test fun aServicesInvoiceOpensDecryptedAndIsDeletedWithTheService() {
        val server = CercaServer().start()
        try {
            // baseUrl is set on the class, so every CercaApi created afterwards talks to this
            // server.
            CercaApi.baseUrl = server.apiUrl
            // Signed in with an account: the vault is per user.
            val api = CercaApi(token = Installs.account(ctx, "ana@example.org", "Ana", signUp = true).token)
            val pdf = "%PDF-1.4 factura".toByteArray()
            val blob = runBlocking { api.vaultBlobPut(CercaCrypto.sealBytes(VaultSync.keyOrNull(ctx)!!, pdf)).getOrThrow() }
            saveCar()
            val s = CocheStore.Service("s1", "v1", "itv", LocalDate.now().toString(), 50_000, null, null, 0L,
                invoicesJson = JSONArray().put(JSONObject().put("blob_id", blob).put("mime", "application/pdf")).toString())
            CocheStore.addService(ctx, "c1", s)
            val a = cocheScreen()
            fun serviceActions(): AlertDialog {
                menuAction(a, R.id.act_history)
                // Clicks the first clickable view in the history dialog whose texts include the
                // service label, which opens that service's actions.
                views(dialog().window!!.decorView).first { it.isClickable && s.label in texts(it) }.performClick()
                return dialog()
            }
            Installs.forgetFileProviderRoots()
            pick(serviceActions(), 0)                                       // 🧾 Ver factura
            // The view intent is started asynchronously, so the test polls for it before taking
            // it.
            waitFor { shadowOf(a).peekNextStartedActivity() != null }
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
            // The path of the content URI matches the cache file checked next, named by blob id
            // with a pdf extension.
            assertEquals("content://com.pelrolin.cerca.fileprovider/invoices/$blob.pdf", view.data.toString())
            // The cached file holds the plain bytes, so the blob was opened with the vault key.
            assertTrue(pdf.contentEquals(File(ctx.cacheDir, "invoices/$blob.pdf").readBytes()))

            pick(serviceActions(), 2)                                       // 🗑 Borrar
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Polls until fetching the deleted blob throws.
            waitFor { runCatching { runBlocking { api.vaultBlobGet(blob) } }.isFailure }
            assertTrue(runCatching { runBlocking { api.vaultBlobGet(blob) } }.isFailure)
            assertTrue(CocheStore.servicesFor(ctx, "c1", "v1").isEmpty())
        } finally { server.stop() }
    }

    /**
     * Export starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the car's nickname in
     * the subject and the plain-text history, with one headed section for refuels.
     */
    @Test fun aCarsHistoryIsSharedAsText() {
        saveCar()
        CocheStore.addRefuel(ctx, "c1", CocheStore.Refuel("r1", "v1", "2026-11-02", 50_000, 40.0, 58.0, CocheStore.FuelType.DIESEL, null, 0L))
        val a = cocheScreen()
        menuAction(a, R.id.act_export)
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "Historial de Ibiza", share.action to share.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "HISTORIAL DE IBIZA" in text && "─── REPOSTAJES ───\n• 2026-11-02 · " in text)
    }

    /**
     * Two accounts share one CercaServer. The first creates a circle, the second joins with its
     * code, and the admin assigns a car to the member through the members' cars dialog. After
     * switching to the member, opening CocheActivity must bring the car into the local CocheStore,
     * and the server must mark it delivered.
     */
    @Test fun aCarTheAdminGivesAMemberReachesTheirCars() {
        val server = CercaServer().start()
        try {
            CercaApi.baseUrl = server.apiUrl
            val luis = Installs.account(ctx, "luis@example.org", "Luis", signUp = true)
            val ana = Installs.account(ctx, "ana@example.org", "Ana", signUp = true)
            val admin = CercaApi(token = ana.token)
            // createCircle yields a pair: the join uses its second part as the code, and the test
            // keeps the first part as the circle id.
            val circle = runBlocking { admin.createCircle("Casa").getOrThrow().also { CercaApi(token = luis.token).joinCircle(it.second).getOrThrow() }.first }
            ActiveCircleStore.set(ctx, circle)
            val a = Robolectric.buildActivity(CocheActivity::class.java).setup().get()
            views(a.window.decorView).first { it.contentDescription == "Coches de los miembros" }.performClick()
            val list = nextDialog(null)
            list.getButton(AlertDialog.BUTTON_POSITIVE).performClick()        // Añadir coche a un miembro
            val form = nextDialog(list)
            val owner = views(form.window!!.decorView).filterIsInstance<Spinner>().first()
            // Selects the owner whose spinner entry equals the member's display name; first throws
            // if no entry matches.
            owner.setSelection((0 until owner.adapter.count).first { owner.adapter.getItem(it) == "Luis" })
            // single() expects the form's only text field to be the car's nickname.
            views(form.window!!.decorView).filterIsInstance<EditText>().single().setText("Golf")
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // circleVehicles yields a pair whose first part is the list of cars the admin sees.
            fun cars() = runBlocking { admin.circleVehicles(circle).getOrThrow().first }
            waitFor { cars().isNotEmpty() }
            assertEquals(listOf("Golf" to "Luis"), cars().map { it.nick to it.assignedName })

            Installs.become(ctx, luis)                                          // Luis opens his cars
            val b = Robolectric.buildActivity(CocheActivity::class.java).setup().get()
            waitFor { "Golf" in texts(b.window.decorView) }
            // Also polls until the server marks the single car delivered.
            waitFor { cars().single().delivered }
            assertEquals(listOf("Golf"), CocheStore.load(ctx, circle).map { it.nick })
        } finally { server.stop() }
    }

    /**
     * The test expects one unique AvisosWorker job to be enqueued already, without scheduling it
     * itself. Running doWork directly must produce a HIGH notice for an ITV 10 days ahead, linked
     * to coche itv.
     */
    @Test fun theDailyAvisosWorkEmitsTheNearItv() = runBlocking {
        val works = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(AvisosWorker.UNIQUE_NAME).get()
        assertEquals(1, works.size)
        ActiveCircleStore.set(ctx, "c1")
        saveCar(LocalDate.now().plusDays(10).toString())
        TestListenableWorkerBuilder<AvisosWorker>(ctx).build().doWork()
        val aviso = NotificationCenter.listAll(ctx).single { it.title.startsWith("ITV") }
        assertEquals("ITV de Ibiza · en 10 días", aviso.title)
        assertEquals(NotificationCenter.Severity.HIGH, aviso.severity)
        assertEquals("coche itv", aviso.deepLink)
        // A new date replaces the notice of the old one.
        CocheStore.updateVehicle(ctx, "c1", CocheStore.load(ctx, "c1").single().copy(nextItvDate = LocalDate.now().plusDays(20).toString()))
        TestListenableWorkerBuilder<AvisosWorker>(ctx).build().doWork()
        // single() also proves the second run replaced the earlier notice instead of adding
        // another.
        assertEquals("ITV de Ibiza · en 20 días", NotificationCenter.listAll(ctx).single { it.title.startsWith("ITV") }.title)
    }

    /**
     * Calls CocheModule directly. With two cars, edit first returns a one-field form that picks
     * the car, and its submitCommand holds a ${coche} placeholder. Putting the second option into
     * it and dropping the /coche prefix gives the arguments for the real edit form, prefilled with
     * that car's values.
     */
    @Test fun withTwoCarsTheEditFormAsksForTheCarAndThenShowsThatCarsValues() = runBlocking {
        saveCar()
        // Appends a second, petrol car to the seeded one so the module has two to choose from.
        CocheStore.save(ctx, "c1", CocheStore.load(ctx, "c1") + CocheStore.Vehicle("v2", "Fabia", "Skoda Fabia", 2015, 90_000, 0L, 0L, CocheStore.FuelType.GASOLINA))
        val pick = CocheModule.run(ctx, "c1", "edit") as CommandResult.Form
        assertEquals(listOf("coche"), pick.fields.map { it.id })
        val second = pick.fields.single().options[1]
        val form = CocheModule.run(ctx, "c1", pick.submitCommand.removePrefix("/coche ").replace("\${coche}", second)) as CommandResult.Form
        // take(4) compares nickname, make-model, year and km in the order the Vehicle was built;
        // km shows without grouping.
        assertEquals(listOf("Fabia", "Skoda Fabia", "2015", "90000"), form.fields.take(4).map { it.default })
        assertTrue(form.submitCommand.startsWith("/coche edit v2||"))
    }
}
