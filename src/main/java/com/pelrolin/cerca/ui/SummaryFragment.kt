package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.AemetForecast
import com.pelrolin.cerca.service.OpenMeteo
import com.pelrolin.cerca.service.SosManager
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Pestaña «Resumen»: una columna de tarjetas construida en código. Personas del círculo,
 * pasos, tiempo (Calma), gasolina para mis coches, lugares, vuelos, seguridad y noticias.
 */
class SummaryFragment : Fragment() {

    val es = Locale("es", "ES")
    var calma = true
    /** Subtítulo y valor de cada tarjeta, por clave ("circle", "steps", "safety"…). */
    val subs = LinkedHashMap<String, TextView>()
    val values = LinkedHashMap<String, TextView>()

    private fun home(): HomeActivity? = activity as? HomeActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        calma = LookStore.isCalma(ctx)
        val k = CalmaTheme
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.dp(ctx, 16), k.dp(ctx, 8), k.dp(ctx, 16), k.dp(ctx, 16) + (home()?.bottomInsetPx() ?: 0))
        }
        val circleAction = CalmaCircleAction(ctx, this)
        tile(col, "circle", R.drawable.ms_group, "Tu círculo", "Cargando…") {
            if (calma) circleAction() else home()?.selectTab(R.id.nav_circle)
        }
        tile(col, "steps", R.drawable.ms_emoji_events, "Pasos de hoy", "") { circleAction() }
        if (calma) tile(col, "weather", R.drawable.ms_partly_cloudy_day, "Tiempo", "Esperando tu ubicación") {
            home()?.openWeatherTab()
        }
        tile(col, "fuel", R.drawable.ms_local_gas_station, "Gasolina", "Esperando tu ubicación") {
            startActivity(Intent(ctx, GasolinaActivity::class.java))
        }
        tile(col, "events", R.drawable.ms_location_on, "Lugares", "Sin movimientos recientes") {
            home()?.selectTab(R.id.nav_places)
        }
        tile(col, "flights", R.drawable.ms_flight, "Vuelos", "Sin vuelos próximos") {
            startActivity(Intent(ctx, FlightsActivity::class.java))
        }
        tile(col, "safety", R.drawable.ms_warning, "Seguridad", "") { onSafety() }
        // Chip de noticias: abre Lector.
        val rss = if (calma) CalmaRssAction(ctx) else ClassicRssAction(ctx)
        col.addView(k.text(ctx, "Noticias de Lector", 13.5f, k.accentFg, 700).apply {
            setPadding(k.dp(ctx, 14), k.dp(ctx, 8), k.dp(ctx, 14), k.dp(ctx, 8))
            background = k.rounded(ctx, k.accent, 999f)
            isClickable = true; setOnClickListener { rss() }
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(ctx, 4) })
        return ScrollView(ctx).apply { setBackgroundColor(k.bg); clipToPadding = false; addView(col) }
    }

    private fun tile(col: LinearLayout, key: String, icon: Int, title: String, sub: String, onClick: () -> Unit) {
        val ctx = col.context
        val k = CalmaTheme
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(k.dp(ctx, 16), k.dp(ctx, 14), k.dp(ctx, 16), k.dp(ctx, 14))
            background = k.card(ctx, 22f); k.elevate(this, 1.5f)
            isClickable = true; setOnClickListener { onClick() }
        }
        card.addView(k.icon(ctx, icon, k.primary, 24), LinearLayout.LayoutParams(k.dp(ctx, 24), k.dp(ctx, 24)).apply {
            rightMargin = k.dp(ctx, 14)
        })
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(k.overline(ctx, title))
        subs[key] = k.text(ctx, sub, 13.5f, k.mutedFg).also { texts.addView(it) }
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        values[key] = k.text(ctx, "", 22f, k.fg, 800).also { card.addView(it) }
        col.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = k.dp(ctx, 10) })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { collectSteps(ctx) }
        scope.launch { SosManager.activeUntil.collect(SafetyStatusCollector(this@SummaryFragment)) }
        val identity = CercaIdentityStore.identity.value
        if (identity == null || !identity.registered) {
            subs["circle"]?.text = "Crea o únete a un círculo para ver a tu familia"
            return
        }
        scope.launch { loadCircleSummary(ctx, CercaApi(token = identity.token), this@SummaryFragment, identity) }
    }

    /** Tarjeta del círculo: cuántos hay y quién se mueve. */
    fun renderPeople(members: List<CercaApi.MemberLocation>) {
        values["circle"]?.text = members.size.toString()
        val names = members.joinToString(", ") { it.displayName.trim().split(" ").first() }
        val moving = members.count { it.isMoving }
        subs["circle"]?.text = when {
            members.isEmpty() -> "Nadie comparte su ubicación"
            moving > 0 -> "$names · $moving en movimiento"
            else -> names
        }
    }

    /** Tarjeta de gasolina: la estación más barata cerca para cada combustible de mis coches. */
    suspend fun loadFuel(ctx: Context, lat: Double, lng: Double) {
        val keys = fuelKeys(ctx)
        if (keys.isEmpty()) { subs["fuel"]?.text = "Añade tu coche para ver sus precios"; return }
        val km = FuelKmFormatter(this)
        val found = searchFuelAll(keys, lat, lng).filterNotNull().mapNotNull { r -> r.stations.firstOrNull()?.let { r to it } }
        if (found.isEmpty()) { subs["fuel"]?.text = "No se han podido leer los precios"; return }
        values["fuel"]?.text = String.format(es, "%.3f €", found.first().second.price)
        subs["fuel"]?.text = found.joinToString("\n") { (r, s) ->
            String.format(es, "%s: %.3f € · %s · %s km", r.fuelLabel, s.price, s.rotulo, km(s.distKm))
        }
    }

    /** Tarjeta del tiempo (solo Calma): AEMET y, si no hay, Open-Meteo. */
    suspend fun loadWeather(ctx: Context, lat: Double, lng: Double) {
        val fc = AemetForecast.fetch(ctx, lat, lng) ?: OpenMeteo.fetch(lat, lng)
        if (fc == null) { subs["weather"]?.text = "Sin previsión ahora mismo"; return }
        values["weather"]?.text = String.format(es, "%.0f°", fc.now.temperature)
        val today = fc.daily.firstOrNull()
        val range = today?.let { String.format(es, "%.0f° / %.0f° · lluvia %d %%", it.tempMax, it.tempMin, it.precipProbMax) }
        subs["weather"]?.text = listOfNotNull(townName(ctx, lat, lng), range).joinToString(" · ")
    }

    /** Tarjeta de lugares: quién está ahora en un sitio compartido del círculo, lo último primero. */
    suspend fun loadEvents(api: CercaApi, circleId: String) {
        val places = api.sharedPlaces(circleId).getOrNull() ?: return
        val locs = api.circleLatestLocations(circleId).getOrNull() ?: return
        val now = System.currentTimeMillis()
        val events = locs.mapNotNull { m ->
            val p = (0 until places.length()).map(places::getJSONObject).firstOrNull { p ->
                val d = FloatArray(1)
                android.location.Location.distanceBetween(m.lat, m.lng, p.optDouble("lat"), p.optDouble("lng"), d)
                d[0] <= p.optDouble("radius_m", 150.0)
            } ?: return@mapNotNull null
            JSONObject().put("display_name", m.displayName).put("event_type", "enter")
                .put("place_name", p.optString("name")).put("at_ms", now - 1000L * (m.stationarySeconds ?: m.ageSeconds))
        }.sortedWith(EventsByAtDescending())
        if (events.isNotEmpty()) subs["events"]?.text = events.take(3).joinToString("\n") { EventLineFormatter(it) }
    }

    /** Tarjeta de vuelos: el próximo día con vuelo apuntado en el círculo. */
    suspend fun loadFlights(api: CercaApi, circleId: String) {
        val today = java.time.LocalDate.now().toString()
        val next = api.myFlightDates(circleId).getOrNull()?.filter { it >= today }?.minOrNull() ?: return
        val d = java.time.LocalDate.parse(next)
        subs["flights"]?.text = "Próximo vuelo: " +
            d.format(java.time.format.DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", es))
    }

    /** Seguridad: con el SOS activo se cancela; si no, se confirma y se lanza. */
    private fun onSafety() {
        val ctx = requireContext()
        if (SosManager.isActive()) {
            viewLifecycleOwner.lifecycleScope.launch { SosManager.stop(ctx) }
            return
        }
        AlertDialog.Builder(ctx).setTitle("¿Enviar SOS?")
            .setMessage("Tu familia verá dónde estás y recibirá un aviso.")
            .setPositiveButton("Enviar") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    SosManager.start(ctx, "manual")?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
                }
            }
            // Las caídas del tile: activar o quitar la detección (FallDetector escucha el acelerómetro).
            .setNeutralButton(if (SosManager.fallDetection(ctx)) "Quitar aviso de caídas" else "Avisar si me caigo") { _, _ ->
                SosManager.setDetection(ctx, SosManager.KEY_FALL, !SosManager.fallDetection(ctx))
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
