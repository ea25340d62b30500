/*
 * Shows a weather forecast for the device's position or for a city found by name. WeatherActivity
 * inflates its layout and hands the window's root view to WeatherScreen, which does all the work.
 * start() binds the wx_* views, wires up the search box and triggers the first load. Searching and
 * location lookups write the shared currentLat, currentLng and currentLabel fields, then call
 * loadForecast. loadForecast tries AemetForecast first, falls back to OpenMeteo, and fills the
 * current conditions plus the hourly and daily lists.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.service.AddressResolver
import com.pelrolin.cerca.service.AemetForecast
import com.pelrolin.cerca.service.OpenMeteo
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/** Previsión del tiempo (AEMET u Open-Meteo) para la ubicación actual o una
 *  ciudad buscada por nombre, con rejilla horaria y diaria. */
class WeatherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // This must run after setContentView so the wx_* views exist under the decor view. The
        // activity serves as both the Context and the LifecycleOwner.
        WeatherScreen(this, this, window.decorView).start()
    }
}

/** The forecast screen's views and logic, shared by [WeatherActivity] and [WeatherFragment]:
 *  activity_weather and fragment_weather hold the same wx_* views. */
internal class WeatherScreen(private val ctx: Context, private val owner: LifecycleOwner, private val root: View) {

    /**
     * Coroutines launched here belong to the owner's lifecycle and are cancelled when it is
     * destroyed.
     */
    private val lifecycleScope get() = owner.lifecycleScope
    private fun <T : View> findViewById(id: Int): T = root.findViewById(id)

    private lateinit var status: TextView
    private lateinit var location: TextView
    private lateinit var nowIcon: ImageView
    private lateinit var nowTemp: TextView
    private lateinit var nowDesc: TextView
    private lateinit var hourly: RecyclerView
    private lateinit var daily: RecyclerView

    /**
     * These are the default coordinates. They are used when there is no location permission or no
     * last known fix, until a search hit or a device fix replaces them.
     */
    private var currentLat = 40.4168
    private var currentLng = -3.7038
    /**
     * An empty label lets loadForecast adopt the AEMET municipality name. If that is also empty,
     * the coordinates are shown instead.
     */
    private var currentLabel = ""

    /**
     * Call this exactly once, before any load, because every lateinit view is assigned here.
     */
    fun start() {
        status = findViewById(R.id.wx_status)
        location = findViewById(R.id.wx_location)
        nowIcon = findViewById(R.id.wx_now_icon)
        nowTemp = findViewById(R.id.wx_now_temp)
        nowDesc = findViewById(R.id.wx_now_desc)

        hourly = findViewById(R.id.wx_hourly)
        hourly.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        daily = findViewById(R.id.wx_daily)
        daily.layoutManager = LinearLayoutManager(ctx)

        val query = findViewById<TextInputEditText>(R.id.wx_city_query)
        val btnSearch = findViewById<ImageButton>(R.id.btn_wx_city_search)
        // Blank queries do nothing. Zero hits show a toast, one hit loads at once, and several
        // hits open a picker where the tapped index w selects the hit.
        fun doSearch() {
            val q = query.text?.toString()?.trim().orEmpty()
            if (q.isBlank()) return
            lifecycleScope.launch {
                val hits = AddressResolver.search(q, 5)
                if (hits.isEmpty()) {
                    Toast.makeText(ctx, "Sin resultados", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                if (hits.size == 1) {
                    goToHit(hits[0]); return@launch
                }
                AlertDialog.Builder(ctx)
                    .setTitle("Elige una")
                    .setItems(hits.map { it.displayName }.toTypedArray()) { _, w -> goToHit(hits[w]) }
                    .show()
            }
        }
        btnSearch.setOnClickListener { doSearch() }
        // This returns true only for the keyboard's search action, so other editor actions keep
        // their default handling.
        query.setOnEditorActionListener { _, a, _ ->
            if (a == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        loadWithDeviceLocation()
    }

    private fun goToHit(hit: AddressResolver.SearchHit) {
        currentLat = hit.lat; currentLng = hit.lng
        // The label is the text before the first comma, trimmed. For example, "Toledo, Castilla-La
        // Mancha, España" becomes "Toledo".
        currentLabel = hit.displayName.split(",").firstOrNull()?.trim().orEmpty()
        loadForecast()
    }

    @Suppress("MissingPermission")
    private fun loadWithDeviceLocation() {
        // Either fine or coarse permission is enough. If neither is granted, the forecast loads
        // for the current coordinates without asking for permission.
        val granted = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) { loadForecast(); return }
        try {
            // lastLocation can succeed with a null location when there is no cached fix. That
            // case, a failure, and a SecurityException all still load the forecast with the
            // existing coordinates.
            LocationServices.getFusedLocationProviderClient(ctx).lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        currentLat = loc.latitude; currentLng = loc.longitude
                        lifecycleScope.launch {
                            val addr = AddressResolver.reverse(currentLat, currentLng)
                            // split always yields at least one element, so "Tu ubicación" appears
                            // only when reverse geocoding returns null.
                            currentLabel = addr?.split(",")?.getOrNull(0)?.trim() ?: "Tu ubicación"
                            loadForecast()
                        }
                    } else loadForecast()
                }
                .addOnFailureListener { loadForecast() }
        } catch (_: SecurityException) { loadForecast() }
    }

    /**
     * The status text stays visible until data arrives. On failure it shows an error message and
     * leaves the previously shown forecast in place.
     */
    private fun loadForecast() {
        status.visibility = View.VISIBLE
        status.text = "Cargando…"
        lifecycleScope.launch {
            // Primero AEMET; si no devuelve datos, se usa Open-Meteo.
            var fc: OpenMeteo.Forecast? = null
            var source = "Open-Meteo"
            // A null result from AEMET means no data, which sends the load to Open-Meteo.
            fc = AemetForecast.fetch(ctx, currentLat, currentLng)
            if (fc != null) {
                source = "AEMET"
                // Si no hay etiqueta, usa el nombre de municipio de AEMET.
                AemetForecast.municipioName(ctx, currentLat, currentLng)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { if (currentLabel.isBlank()) currentLabel = it }
            } else {
                fc = OpenMeteo.fetch(currentLat, currentLng)
            }
            if (fc == null) { status.text = "Sin datos. Comprueba tu conexión."; return@launch }
            status.visibility = View.GONE
            // Without a label the coordinates are shown with three decimals. For example, 40.4168,
            // -3.7038 is shown as "40.417, -3.704".
            val locText = if (currentLabel.isBlank()) "%.3f, %.3f".format(currentLat, currentLng) else currentLabel
            location.text = "$locText  ·  $source"

            nowIcon.setImageResource(OpenMeteo.iconRes(fc.now.weatherCode))
            // toInt truncates toward zero, so 21.8 shows as "21°" and -0.6 shows as "0°".
            nowTemp.text = "${fc.now.temperature.toInt()}°"
            nowDesc.text = OpenMeteo.describe(fc.now.weatherCode)

            // Each successful load installs fresh adapters, replacing the previous lists entirely.
            hourly.adapter = HourlyAdapter(fc.hourly)
            daily.adapter = DailyAdapter(fc.daily)
        }
    }

    private class HourlyAdapter(private val items: List<OpenMeteo.HourlyEntry>) : RecyclerView.Adapter<HourlyAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val hour = v.findViewById<TextView>(R.id.wx_hour)
            val icon = v.findViewById<ImageView>(R.id.wx_icon)
            val prob = v.findViewById<TextView>(R.id.wx_prob)
            val temp = v.findViewById<TextView>(R.id.wx_temp)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wx_hour, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            // This keeps the hour between 'T' and the first ':'. For example, a time part of
            // "14:00" displays as "14h".
            holder.hour.text = e.timeIsoLocal.substringAfter('T').substringBefore(':') + "h"
            holder.icon.setImageResource(OpenMeteo.iconRes(e.weatherCode))
            // A probability of zero or less leaves the field empty rather than showing "0%".
            holder.prob.text = if (e.precipProb > 0) "${e.precipProb}%" else ""
            holder.temp.text = "${e.temperature.toInt()}°"
        }
        override fun getItemCount() = items.size
    }

    private class DailyAdapter(private val items: List<OpenMeteo.DailyEntry>) : RecyclerView.Adapter<DailyAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val day = v.findViewById<TextView>(R.id.wx_day)
            val icon = v.findViewById<ImageView>(R.id.wx_icon)
            val prob = v.findViewById<TextView>(R.id.wx_prob)
            val min = v.findViewById<TextView>(R.id.wx_min)
            val max = v.findViewById<TextView>(R.id.wx_max)
        }
        /**
         * fmt renders a Spanish short weekday and day number. parser uses Locale.US so the numeric
         * ISO date parses the same way on any device locale.
         */
        private val fmt = SimpleDateFormat("EEE d", Locale("es", "ES"))
        private val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wx_day, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            // The first row is always labelled "Hoy", whatever its date. For other rows, a parse
            // failure, including a null result hitting !!, falls back to the raw ISO string.
            holder.day.text = if (position == 0) "Hoy" else {
                try {
                    val d = parser.parse(e.dateIso)!!
                    // Spanish weekday abbreviations are lowercase, so the first letter is
                    // capitalised. For example, "lun 5" becomes "Lun 5".
                    fmt.format(d).replaceFirstChar { it.uppercase() }
                } catch (_: Exception) {
                    e.dateIso
                }
            }
            holder.icon.setImageResource(OpenMeteo.iconRes(e.weatherCode))
            // As with the hourly row, a maximum probability of zero leaves the field blank.
            holder.prob.text = if (e.precipProbMax > 0) "${e.precipProbMax}%" else ""
            holder.min.text = "${e.tempMin.toInt()}°"
            holder.max.text = "${e.tempMax.toInt()}°"
        }
        override fun getItemCount() = items.size
    }
}
