/*
 * Hosts WeatherFragment in a bare AppCompatActivity, with forecasts served by WeatherStandIn and
 * city lookups by NominatimStandIn. forecast builds an Open-Meteo style answer with two hourly
 * entries and one day. The tests check the current temperature, the description, the location line
 * and the hourly rows, then that a city search switches to that city's forecast and that a search
 * with no hits shows a toast. With an AEMET key set, the tab shows a municipio forecast instead.
 * tearDown clears AemetClient.apiKey so it does not carry into later tests.
 */
package com.pelrolin.cerca.ui

import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.service.AemetClient
import com.pelrolin.cerca.stubs.NominatimStandIn
import com.pelrolin.cerca.stubs.WeatherStandIn
import com.pelrolin.cerca.family.Installs.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WeatherFragmentTest {
    private val weather = WeatherStandIn()
    private val geo = NominatimStandIn()

    @After fun tearDown() { weather.close(); geo.close(); AemetClient.apiKey = null }

    /** An Open-Meteo answer: [now] °C with WMO [code] now, one day [min]..[max]. */
    private fun forecast(now: Double, code: Int, min: Double, max: Double) = JSONObject()
        .put("current_weather", JSONObject().put("temperature", now).put("weathercode", code).put("time", "2026-12-16T10:00"))
        .put("hourly", JSONObject().put("time", JSONArray(listOf("2026-12-16T10:00", "2026-12-16T11:00")))
            .put("temperature_2m", JSONArray(listOf(now, now + 1))).put("weathercode", JSONArray(listOf(code, code)))
            .put("precipitation_probability", JSONArray(listOf(0, 40))))
        .put("daily", JSONObject().put("time", JSONArray(listOf("2026-12-16"))).put("temperature_2m_max", JSONArray(listOf(max)))
            .put("temperature_2m_min", JSONArray(listOf(min))).put("weathercode", JSONArray(listOf(code)))
            .put("precipitation_probability_max", JSONArray(listOf(40))).put("precipitation_sum", JSONArray(listOf(1.2))))

    private fun showTab(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow makes the fragment's views exist by the time the activity is returned.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, WeatherFragment()).commitNow()
        return activity
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun tabShowsForecastForTheLocationAndCitySearchMovesIt() {
        // The tab's first forecast is for 40.4168, -3.7038, shown rounded to three places as
        // "40.417, -3.704".
        weather.provideForecast(40.4168, -3.7038, forecast(8.4, 3, 2.0, 11.0))
        // Answer for the city the search below resolves to.
        weather.provideForecast(37.3891, -5.9845, forecast(17.9, 0, 9.0, 19.0))
        geo.provide("Sevilla, Andalucía, España", 37.3891, -5.9845)
        val a = showTab()
        waitFor { a.text(R.id.wx_now_temp).isNotEmpty() }
        // 8.4 shows as "8°" and 17.9 as "17°" below, so the temperature is cut toward zero, not
        // rounded.
        assertEquals("8°", a.text(R.id.wx_now_temp))
        // Weather code 3 reads "Nublado"; code 0, below, reads "Despejado".
        assertEquals("Nublado", a.text(R.id.wx_now_desc))
        assertEquals("40.417, -3.704  ·  Open-Meteo", a.text(R.id.wx_location))
        assertEquals(2, a.findViewById<RecyclerView>(R.id.wx_hourly).adapter!!.itemCount)

        a.findViewById<TextInputEditText>(R.id.wx_city_query).setText("sevilla")
        a.findViewById<ImageButton>(R.id.btn_wx_city_search).performClick()
        waitFor { a.text(R.id.wx_location).startsWith("Sevilla") }
        // Only the first part of the geocoder's name, "Sevilla", is kept.
        assertEquals("Sevilla  ·  Open-Meteo", a.text(R.id.wx_location))
        assertEquals("17°", a.text(R.id.wx_now_temp))
        assertEquals("Despejado", a.text(R.id.wx_now_desc))
    }

    @Test fun citySearchWithNoHitsSaysSo() {
        weather.provideForecast(40.4168, -3.7038, forecast(8.4, 3, 2.0, 11.0))
        val a = showTab()
        a.findViewById<TextInputEditText>(R.id.wx_city_query).setText("Atlántida")
        a.findViewById<ImageButton>(R.id.btn_wx_city_search).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sin resultados", ShadowToast.getTextOfLatestToast())
    }

    @Test fun withAnAemetKeyTheNearestMunicipioForecastIsShown() {
        // With a key set, AemetClient is used.
        AemetClient.apiKey = weather.aemetKey
        val dia = JSONObject().put("fecha", "2026-12-16T00:00:00")
            .put("temperatura", JSONObject().put("maxima", 20).put("minima", 10))
            .put("estadoCielo", JSONArray().put(JSONObject().put("periodo", "00-24").put("value", "11")))
        // Municipio "28079" answers with one day, maximum 20 and minimum 10.
        weather.provideMunicipio("28079", JSONArray().put(JSONObject().put("nombre", "Madrid")
            .put("prediccion", JSONObject().put("dia", JSONArray().put(dia)))))
        val a = showTab()
        waitFor { a.text(R.id.wx_now_temp).isNotEmpty() }
        assertEquals("Madrid  ·  AEMET", a.text(R.id.wx_location))
        // "15°" is the midpoint of the day's maximum 20 and minimum 10.
        assertEquals("15°", a.text(R.id.wx_now_temp))
    }
}
