/*
 * Robolectric tests that drive GasolinaActivity and GasolinaMapActivity against a local fuel price
 * server. setUp points GasolinaModule.sourceUrl at that server before any activity is built. Each
 * test registers stations with their prices, builds the activity and polls with waitFor until the
 * asynchronously loaded rows appear. It then reads the screen by flattening the view tree into its
 * texts. The tests cover the radius list and its sort order, the card for the saved cars, the
 * map's markers with a new search around a geocoded place, and the trip planner's stretches along
 * a route.
 */
package com.pelrolin.cerca.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.stubs.FuelPriceStandIn
import com.pelrolin.cerca.stubs.MapServices
import com.pelrolin.cerca.stubs.NominatimStandIn
import com.pelrolin.cerca.family.Installs.waitFor
import org.junit.After
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GasolinaActivityTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * price server, which tearDown closes.
     */
    private val prices = FuelPriceStandIn()
    /**
     * Price keys passed to provide. A station given only the g95 key has no diesel price, so it
     * drops out of any diesel list.
     */
    private val diesel = "Precio Gasoleo A"
    private val g95 = "Precio Gasolina 95 E5"

    /**
     * This must run before an activity is built, so that the activity's fetches reach this test's
     * server and not a shared one.
     */
    @Before fun setUp() { GasolinaModule.sourceUrl = prices.url }
    @After fun tearDown() = prices.close()

    /**
     * Pre-order, depth-first list of a view and all its descendants. Siblings keep their child
     * order, and the list-order assertions below rely on that.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Keeps only TextView subclasses, which include buttons and edit fields, and drops those whose
     * text is null.
     */
    private fun texts(v: View) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test fun dieselStationsInTheRadiusCheapestFirstAndDearestWithDesc() {
        // Madrid's centre is where the search runs without a location permission; the radius starts at 10 km.
        prices.provide("REPSOL", "CALLE MAYOR, 1", "Madrid", "L-D: 24H", 40.4170, -3.7040, mapOf(diesel to 1.459))
        // BP lies about 0.1° of latitude, roughly 11 km, south of the Madrid stations, outside the
        // 10 km radius. SOLO 95 has no diesel price. So after choosing Diésel only REPSOL and
        // CEPSA should remain.
        prices.provide("CEPSA", "AVENIDA 2", "Madrid", "", 40.4500, -3.7000, mapOf(diesel to 1.399))
        prices.provide("BP", "CARRETERA 3", "Getafe", "", 40.3100, -3.7300, mapOf(diesel to 1.299))
        prices.provide("SOLO 95", "PLAZA 4", "Madrid", "", 40.4180, -3.7030, mapOf(g95 to 1.5))
        val a = Robolectric.buildActivity(GasolinaActivity::class.java).setup().get()
        val results = a.findViewById<View>(R.id.results)
        // Prices are the texts ending in " €". They are shown with a decimal comma and three
        // decimals, so 1.399 appears as "1,399 €".
        fun shown() = texts(results).filter { it.endsWith(" €") }
        // Waits for the first load, made with the fuel the screen opens with, to show prices
        // before switching fuel.
        waitFor { shown().isNotEmpty() }
        // Both the text and its grandparent being a HorizontalScrollView are needed, which tells
        // the fuel chip apart from any other "Diésel" label on screen.
        views(a.window.decorView).first { it is TextView && it.text == "Diésel" && it.parent.parent is HorizontalScrollView }.performClick()
        waitFor { shown().size == 2 }
        assertEquals(listOf("1,399 €", "1,459 €"), shown())
        // Brand names are given in capitals but shown in title case. Filtering keeps screen order,
        // so this checks that the names follow the cheapest-first price order.
        assertEquals(listOf("Cepsa", "Repsol"), texts(results).filter { it == "Cepsa" || it == "Repsol" })

        // Position 1 of the order spinner sorts dearest first. The header's "más caras" text is
        // the signal that the list was redrawn.
        a.findViewById<Spinner>(R.id.order).setSelection(1)
        waitFor { texts(results).any { "más caras" in it } }
        assertEquals(listOf("1,459 €", "1,399 €"), shown())
    }

    @Test fun forMyCarsTheBestStationOfEachFuelAndTheListOnTheFirstOne() {
        val ctx = RuntimeEnvironment.getApplication()
        // The id is reused as the name. Only the fuel type matters to the card.
        fun car(id: String, fuel: CocheStore.FuelType) = CocheStore.Vehicle(id, id, "", 2018, 0, 0L, 0L, fuel)
        CocheStore.save(ctx, "c1", listOf(car("Ibiza", CocheStore.FuelType.DIESEL), car("Clio", CocheStore.FuelType.GLP)))
        prices.provide("REPSOL", "CALLE MAYOR, 1", "Madrid", "", 40.4170, -3.7040, mapOf(diesel to 1.459))
        prices.provide("CEPSA", "AVENIDA 2", "Madrid", "", 40.4500, -3.7000, mapOf(diesel to 1.399))
        val a = Robolectric.buildActivity(GasolinaActivity::class.java).setup().get()
        // The card is taken as the parent of its header text, so texts(mine) reads only that card.
        val mine = views(a.window.decorView).first { it is TextView && it.text == "PARA TUS COCHES" }.parent as View
        waitFor { texts(mine).any { it.startsWith("GLP") } }
        // Expected: for diesel, the cheapest station is Cepsa at 1,399 € and 3,7 km away. No
        // station sells GLP, so the GLP line reports none within the 10 km radius.
        assertEquals(listOf("PARA TUS COCHES", "DIÉSEL", "Cepsa", "3,7 km · toca para ir", "1,399 €", "GLP: no hay ninguna en 10 km."), texts(mine))
        val results = a.findViewById<View>(R.id.results)
        // The results list fills apart from the card and needs its own wait.
        waitFor { texts(results).any { it.endsWith(" €") } }
        assertEquals(listOf("1,399 €", "1,459 €"), texts(results).filter { it.endsWith(" €") })
    }

    @Test fun theMapShowsTheListsStationsAndSearchesAgainAroundAPlace() {
        NominatimStandIn().use { places -> MapServices().use {
            // The geocoder's answer for the place search typed into the map screen below.
            places.provide("Getafe, Comunidad de Madrid, España", 40.3057, -3.7329)
            prices.provide("REPSOL", "CALLE MAYOR, 1", "Madrid", "", 40.4170, -3.7040, mapOf(diesel to 1.459))
            prices.provide("CEPSA", "AVENIDA 2", "Madrid", "", 40.4500, -3.7000, mapOf(diesel to 1.399))
            prices.provide("BP", "CARRETERA 3", "Getafe", "", 40.3100, -3.7300, mapOf(diesel to 1.299))
            val a = Robolectric.buildActivity(GasolinaActivity::class.java).setup().get()
            views(a.window.decorView).first { it is TextView && it.text == "Diésel" && it.parent.parent is HorizontalScrollView }.performClick()
            waitFor { texts(a.findViewById(R.id.results)).count { it.endsWith(" €") } == 2 }
            // The map button is found by its content description, not by an id.
            views(a.window.decorView).first { it.contentDescription == "Ver en el mapa" }.performClick()
            // The map screen is built from the intent the list started, so it receives the
            // stations the list showed.
            val m = Robolectric.buildActivity(GasolinaMapActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
            fun markers() = m.findViewById<MapView>(R.id.map).overlays.filterIsInstance<Marker>().map { it.title }
            // Marker titles keep the raw capitalised names. The search centre marker comes after
            // the station markers.
            assertEquals(listOf("CEPSA", "REPSOL", "Centro de búsqueda"), markers())
            // The subtitle combines the fuel, the station count and the price data date that the
            // server reports.
            assertEquals("Diésel · 2 gasolineras · ${prices.date}", m.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)

            m.findViewById<EditText>(R.id.input_place).setText("Getafe")
            m.findViewById<MaterialButton>(R.id.btn_go_place).performClick()
            // The centre hint disappearing is what this test treats as the sign that the map has
            // moved to the found place.
            waitFor { m.findViewById<View>(R.id.hint_center).visibility == View.GONE }
            m.findViewById<MaterialButton>(R.id.btn_search_here).performClick()
            waitFor { "BP" in markers() }
            // Around Getafe only BP is within the radius, so the new search replaces both Madrid
            // stations.
            assertEquals(listOf("BP", "Centro de búsqueda"), markers())
        } }
    }

    @Test fun theTripPlannerListsAStopForEachStretchOfTheRoute() {
        NominatimStandIn().use { places -> MapServices().use {
            places.provide("Valencia, Comunitat Valenciana, España", 39.4699, -0.3763)
            // The road (the stand-in's grid) runs south from Madrid for 105 km, then east: ~390 km.
            prices.provide("ALFA", "A-3", "Villarejo", "", 40.0211, -3.7038, mapOf(g95 to 1.55))
            // BETA shares Valencia's latitude and lies on the eastward leg of the route.
            prices.provide("BETA", "N-III", "Minglanilla", "", 39.4699, -2.6235, mapOf(g95 to 1.49))
            // On the road at km 33, halfway between two sample points 22 km apart.
            prices.provide("GAMMA", "A-4", "Valdemoro", "", 40.1200, -3.7038, mapOf(g95 to 1.52))
            val a = Robolectric.buildActivity(GasolinaActivity::class.java).setup().get()
            val results = a.findViewById<View>(R.id.results)
            // No station is within 10 km of Madrid's centre (ALFA is about 44 km south), so the
            // first list is empty.
            waitFor { texts(results).any { it.startsWith("Sin gasolineras") } }
            // The clickable trip entry is the grandparent of its label.
            views(a.window.decorView).first { it is TextView && it.text == "Para un viaje" }.let { it.parent.parent as View }.performClick()
            // The destination field is picked by the start of its hint, since the screen holds
            // other edit fields.
            val dest = views(a.window.decorView).filterIsInstance<EditText>().first { it.hint?.startsWith("¿A dónde vas?") == true }
            dest.setText("Valencia")
            // The go button is the first MaterialButton under the destination field's parent.
            views(dest.parent as View).first { it is MaterialButton }.performClick()
            waitFor { texts(results).any { it.startsWith("Del km") } }
            val t = texts(results)
            assertEquals("Hasta Valencia", t.first())
            val stretches = t.filter { it.startsWith("Del km") || it == "Alfa" || it == "Beta" || it == "Gamma" || it.startsWith("Ninguna") }
            // Stretches are 150 km long, and the last one ends at the route's 390 km. ALFA and
            // GAMMA both lie in the first stretch, and only the cheaper GAMMA (1,52 against 1,55)
            // is listed. The third stretch has no station, so the screen advises filling up before
            // it.
            assertEquals(listOf("Del km 0 al 150", "Gamma", "Del km 150 al 300", "Beta", "Del km 300 al 390",
                "Ninguna con Gasolina 95 en este tramo: llena antes de entrar en él."), stretches)
            // BETA, at 1,49, is the cheapest along the whole route.
            assertTrue(t.contains("La más barata del viaje, sin desviarte"))
        } }
    }
}
