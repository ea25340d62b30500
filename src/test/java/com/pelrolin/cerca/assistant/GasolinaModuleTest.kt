package com.pelrolin.cerca.assistant

import com.pelrolin.cerca.stubs.FuelPriceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GasolinaModuleTest {
    private val prices = FuelPriceStandIn()
    private val diesel = "Precio Gasoleo A"

    @Before fun setUp() {
        GasolinaModule.sourceUrl = prices.url
        // Around Madrid's centre (where fetchLocation falls back without a location permission).
        prices.provide("REPSOL", "CALLE MAYOR, 1", "Madrid", "L-D: 24H", 40.4170, -3.7040, mapOf(diesel to 1.459))
        prices.provide("CEPSA", "AVENIDA 2", "Madrid", "L-D: 06:00-22:00", 40.4500, -3.7000, mapOf(diesel to 1.399))
        prices.provide("BP", "CARRETERA 3", "Getafe", "", 40.3100, -3.7300, mapOf(diesel to 1.429))
        prices.provide("SIN GASOLEO", "PLAZA 4", "Madrid", "", 40.4180, -3.7030, mapOf("Precio Gasolina 95 E5" to 1.2))
        prices.provide("LEJANA", "AUTOVÍA 5", "Toledo", "", 39.8600, -4.0200, mapOf(diesel to 1.199))
    }

    @After fun tearDown() = prices.close()

    @Test fun cheapestInRadiusByOrderAndStationsWithoutThePriceLeftOut() {
        val asc = GasolinaModule.search(40.4168, -3.7038, 15, "diesel", 2)
        assertEquals(listOf("CEPSA", "BP"), asc.stations.map { it.rotulo })
        assertEquals("Diésel", asc.fuelLabel)
        assertEquals(prices.date, asc.date)
        val all = GasolinaModule.search(40.4168, -3.7038, 15, "diesel", 10, "desc").stations
        assertEquals(listOf("REPSOL", "BP", "CEPSA"), all.map { it.rotulo })
        assertTrue(all.first().distKm < 0.1)
        // The nearby station is the cheapest within 3 km; the cheapest overall lies farther.
        val two = GasolinaModule.bestTwo(40.4168, -3.7038, "diesel")!!
        assertEquals("REPSOL" to "CEPSA", two.near.rotulo to two.cheapest.rotulo)
    }

    @Test fun slashCommandAsksForTheFuelThenListsStationsUnderTheMaximum() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val form = GasolinaModule.run(ctx, "c1", "") as CommandResult.Form
        assertEquals("/gas \${fuel}\${max_price_suffix}", form.submitCommand)
        // 10 km around: REPSOL is over the maximum and BP (Getafe) out of range.
        val cards = GasolinaModule.run(ctx, "c1", "Diésel max=1,45") as CommandResult.Cards
        assertEquals(listOf("CEPSA"), cards.cards.map { it.text.substringBefore(" ·") })
        assertTrue(cards.cards.all { it.text.lines().last().startsWith("🚗") })
        assertEquals(GasolinaModule.navigationUri(40.45, -3.7), cards.cards[0].tapUrl)
        assertTrue(GasolinaModule.run(ctx, "c1", "queroseno") is CommandResult.Error)
    }
}
