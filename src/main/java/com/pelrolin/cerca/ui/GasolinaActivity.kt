/*
 * Shows nearby fuel stations for a chosen fuel and search radius. In the Calma look it also plans
 * the cheapest stops along a trip. A radius search goes through load: it reads the slider and
 * spinners, fetches the location, queries GasolinaModule on the IO dispatcher, then hands the
 * result to renderResult, which passes it on to renderCalma in Calma. planTrip paints
 * RutaGasolina's plan into the same results container, and the two searches cancel each other
 * through searchJob and tripJob. Station cards pass their taps to navigate, which chooses Waze or
 * Google Maps by recent foreground usage.
 */
package com.pelrolin.cerca.ui

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.slider.Slider
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.RutaGasolina
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GasolinaActivity : AppCompatActivity() {

    /**
     * The single list container that every renderer clears and refills. In Calma, scrollWholePage
     * moves it into a scrolling column.
     */
    private lateinit var results: LinearLayout
    private lateinit var slider: Slider
    private lateinit var radiusLabel: TextView
    private lateinit var countSpinner: Spinner
    private lateinit var orderSpinner: Spinner
    private lateinit var search: MaterialButton
    private lateinit var openMap: MaterialButton
    /**
     * labels and keys come from the same map, so labels[i] names the fuel whose key is keys[i].
     * Spinner positions, dialog items and segment indices are all used as indexes into both lists.
     */
    private val labels: List<String> = GasolinaModule.LABEL_TO_KEY.keys.toList()
    internal val keys: List<String> = GasolinaModule.LABEL_TO_KEY.values.toList()
    /**
     * The last radius result painted. openMapWithLastResult reads it, and planTrip sets it back to
     * null because trip results have no map view.
     */
    private var lastResult: GasolinaModule.SearchResult? = null
    /**
     * Set only by setupCalma. It chooses the Calma or classic placeholder in load and the renderer
     * in renderResult.
     */
    private var calma = false
    /**
     * The running trip plan. Both load and planTrip cancel it, so a late route result cannot
     * replace a newer list.
     */
    private var tripJob: Job? = null
    /**
     * The job of the running load coroutine, stored from inside it so that the next load or
     * planTrip can cancel it.
     */
    private var searchJob: Job? = null
    /**
     * The header action created by pageHeader, set only in Calma. An alpha of 0.4 shows there is
     * nothing for the map yet, and 1 shows there is.
     */
    private var mapAction: View? = null

    /** Busca por radio con el combustible dado y pinta el resultado. */
    internal fun load(fuelKey: String) = lifecycleScope.launch {
        // Stops any trip plan and any earlier search before this one starts painting.
        // coroutineContext[Job] is this launch's own job, saved so the following call can cancel
        // it in turn.
        tripJob?.cancel(); tripJob = null
        searchJob?.cancel(); searchJob = coroutineContext[Job]
        // Both buttons are off while the search runs. The finally block turns Buscar back on in
        // every outcome, including cancellation. The map button only comes back after a successful
        // result.
        search.isEnabled = false
        openMap.isEnabled = false
        results.removeAllViews()
        if (calma) calmaNote("Buscando los mejores precios cerca de ti…")
        else addText("Buscando los mejores precios cerca de ti…", 0xFF50635A.toInt())
        val km = slider.value.toInt()
        // selectedItemPosition is -1 when nothing is selected, so it is clamped to 0 before
        // indexing LIMIT_OPTIONS.
        val limit = GasolinaModule.LIMIT_OPTIONS[countSpinner.selectedItemPosition.coerceAtLeast(0)]
        // Position 1 is "Las más caras" and maps to "desc". Any other position, including -1,
        // means "asc".
        val order = if (orderSpinner.selectedItemPosition == 1) "desc" else "asc"
        // Saved before the query because renderResult and renderCalma read the order back through
        // prefOrder instead of receiving it from here.
        GasolinaModule.savePrefs(this@GasolinaActivity, limit, order)
        // CancellationException is rethrown so that a search cancelled by a newer one ends
        // quietly. Otherwise the red error line would land on top of the newer results.
        try {
            val (lat, lon) = GasolinaModule.fetchLocation(this@GasolinaActivity)
            // Only the station query runs on the IO dispatcher. The location fetch before it and
            // the rendering after it stay on lifecycleScope's main-thread context.
            val result = withContext(Dispatchers.IO) {
                GasolinaModule.loadResult(lat, lon, km, fuelKey, limit, order)
            }
            lastResult = result
            renderResult(result)
            openMap.isEnabled = true
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // Drops the placeholder before the error line. When the exception carries no message,
            // the text ends in "error".
            results.removeAllViews()
            addText("No pude consultar gasolineras: ${e.message ?: "error"}", 0xFFB71C1C.toInt())
        } finally { search.isEnabled = true }
    }

    /**
     * Binds the views and restores the saved order and count. In Calma, setupCalma takes over and
     * onCreate returns early; otherwise an intro line and a fuel picker dialog follow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gasolina)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
            setNavigationOnClickListener { finish() }
        }

        results = findViewById(R.id.results)

        val fuelSpinner = findViewById<Spinner>(R.id.fuel)
        fuelSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, labels)
        orderSpinner = findViewById(R.id.order)
        orderSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Las más baratas", "Las más caras"))
        // A stored order of "desc" selects position 1, and any other stored value selects 0.
        orderSpinner.setSelection(if (GasolinaModule.prefOrder(this) == "desc") 1 else 0)

        countSpinner = findViewById(R.id.count)
        countSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            GasolinaModule.LIMIT_OPTIONS.map { it.toString() })
        // indexOf gives -1 when the saved limit is not one of LIMIT_OPTIONS, and that is clamped
        // to the first option.
        countSpinner.setSelection(GasolinaModule.LIMIT_OPTIONS.indexOf(GasolinaModule.prefLimit(this)).coerceAtLeast(0))

        slider = findViewById(R.id.slider_radius)
        radiusLabel = findViewById(R.id.label_radius)
        // The label tracks the slider while it moves. In the classic look nothing is searched
        // until Buscar is pressed.
        slider.addOnChangeListener { _, value, _ ->
            radiusLabel.text = "Radio de búsqueda: ${value.toInt()} km"
        }

        search = findViewById(R.id.search)
        // The fuel key is looked up from the spinner at click time. Because of this, changing the
        // fuel spinner alone never starts a search in the classic look.
        search.setOnClickListener { load(keys[fuelSpinner.selectedItemPosition]) }
        openMap = findViewById(R.id.btn_open_map)
        openMap.setOnClickListener { openMapWithLastResult() }

        results.removeAllViews()

        // Con la apariencia Calma el desplegable de combustible se sustituye por segmentos.
        if (LookStore.isCalma(this)) { setupCalma(fuelSpinner); return }

        addText("Elige el combustible y el radio para comparar los mejores precios a tu alrededor.", 0xFF50635A.toInt())

        // Choosing a fuel in the dialog syncs the spinner and starts a search right away. Cancelar
        // leaves only the intro text until Buscar is used.
        AlertDialog.Builder(this)
            .setTitle("¿Qué combustible buscas?")
            .setItems(labels.toTypedArray()) { _, which ->
                fuelSpinner.setSelection(which)
                load(keys[which])
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Apariencia Calma: selector segmentado, opciones en tarjeta y búsqueda al
     *  cambiar cualquier control. */
    private fun setupCalma(fuelSpinner: Spinner) {
        // Set first, so every load triggered below uses the Calma placeholder and renderer.
        calma = true
        val k = CalmaTheme
        // The layout root is taken as the first child of the content frame and must be a
        // LinearLayout. All the insertions below work by child index in it.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        root.setBackgroundColor(k.bg)

        // The header's map action calls openMapWithLastResult, which returns without doing
        // anything until lastResult is set.
        k.pageHeader(this, findViewById(R.id.toolbar),
            "Cerca de ti", "Gasolineras", Triple(R.drawable.ms_map, "Ver en el mapa", { openMapWithLastResult() }))

        // Atenuado hasta que haya resultados para el mapa.
        mapAction = root.findViewWithTag("action")
        // The action is found by the "action" tag on the view made by pageHeader. If no view
        // carries that tag, mapAction stays null and every alpha change on it is skipped.
        mapAction?.alpha = 0.4f
        (fuelSpinner.parent as View).visibility = View.GONE
        // The classic map button and the fuel spinner's row are hidden. The spinner itself still
        // holds the selected fuel, which the slider and spinner listeners read back.
        openMap.visibility = View.GONE

        // "Para tus coches": encima del selector, una tarjeta por cada
        // combustible de los coches; el selector sigue disponible debajo.
        val myFuels = GasolinaModule.fuelKeysForCars(this)
        // The box is inserted at the fuel row's index, so the car cards sit above the selector
        // added next.
        if (myFuels.isNotEmpty()) {
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            root.addView(box, root.indexOfChild(fuelSpinner.parent as View), LinearLayout.LayoutParams(-1, -2)
                .apply { setMargins(dp(16), dp(2), dp(16), dp(6)) })
            loadMyFuels(box, myFuels)
        }

        // Combustible (tab segmentado). Por defecto el primer combustible de los
        // coches (si hay), no la primera entrada neutra de la lista.
        val startPos = myFuels.firstOrNull()
            ?.let { keys.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        // Example: if the first car fuel's key is at index 3 of keys, the spinner and the segments
        // start at 3. An empty car list, or a key missing from keys, gives 0.
        fuelSpinner.setSelection(startPos)
        // Each segment tap writes the spinner before searching, because the other listeners take
        // the fuel from the spinner's position.
        val seg = k.segmented(this, labels, startPos, true) { i -> fuelSpinner.setSelection(i); load(keys[i]) }
        // Also inserted at the fuel row's index, which puts it below the car cards box and just
        // above the hidden row.
        root.addView(seg, root.indexOfChild(fuelSpinner.parent as View),
            LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(16), dp(6), dp(16), dp(4)) })

        // Radio y orden: mismos controles, vestidos en tarjeta.
        val opts = radiusLabel.parent as LinearLayout
        // The existing row holding the radius label, slider and spinners is reused, with a card
        // background and padding instead of new views.
        opts.background = k.card(this, 22f)
        k.elevate(opts, 1.5f)
        opts.setPadding(dp(16), dp(12), dp(12), dp(4))
        (opts.layoutParams as ViewGroup.MarginLayoutParams).setMargins(dp(16), dp(10), dp(16), dp(6))
        radiusLabel.setTextColor(k.fg); radiusLabel.typeface = k.sans(this, 700); radiusLabel.textSize = 13.5f
        slider.trackActiveTintList = ColorStateList.valueOf(k.primary)
        slider.trackInactiveTintList = ColorStateList.valueOf(k.border)
        slider.thumbTintList = ColorStateList.valueOf(k.primary)
        slider.haloTintList = ColorStateList.valueOf(0x22004B59)
        // Transparent tick colours hide the step dots on the slider track.
        slider.tickActiveTintList = ColorStateList.valueOf(0)
        slider.tickInactiveTintList = ColorStateList.valueOf(0)
        (orderSpinner.parent as LinearLayout).let { ls ->
            (ls.getChildAt(0) as? TextView)?.let {
                it.setTextColor(k.mutedFg); it.typeface = k.sans(this, 700); it.textSize = 13f
            }
        }

        // Con la lista segmentada no hay botón "Buscar": el radio busca al
        // soltar el dedo y orden/cantidad al cambiar.
        slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(s: Slider) {}
            // Searching only when the finger lifts avoids one request for every intermediate value
            // while dragging.
            override fun onStopTrackingTouch(s: Slider) { load(keys[fuelSpinner.selectedItemPosition]) }
        })
        orderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The first onItemSelected call only sets ready, because the Spinner reports its
            // initial selection after layout. Searching on that call would duplicate the load made
            // at the end of this method.
            private var ready = false
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (ready) load(keys[fuelSpinner.selectedItemPosition]) else ready = true
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        countSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Same first-call skip as the order listener, for the count spinner.
            private var ready = false
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (ready) load(keys[fuelSpinner.selectedItemPosition]) else ready = true
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Viaje: encima de la lista, tarjeta colapsable; y toda la página con scroll.
        results.setPadding(dp(16), dp(4), dp(16), dp(24))
        // Inserted before the view that holds results, so the trip card sits above the station
        // list.
        val tripCard = tripCard()
        root.addView(tripCard, root.indexOfChild(results.parent as View),
            LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(4), dp(16), dp(8)) })
        // Must run after every insertion above, since only views already between the header and
        // the results ScrollView are moved into the scroll.
        scrollWholePage(root)

        // The first search, for the fuel chosen through startPos.
        load(keys[startPos])
    }

    /** Mete en el scroll todo lo que hay entre la cabecera y la lista, junto a
     *  los resultados; la cabecera queda fija. */
    private fun scrollWholePage(root: LinearLayout) {
        // results must sit directly inside a ScrollView. A ScrollView takes a single child, which
        // is why results is removed before content is added.
        val tp = results.parent as ScrollView
        // The child at index 1, and anything before it, stays fixed. Every view after it, up to
        // the ScrollView, is moved into the scroll.
        val top = root.getChildAt(1)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Pasa las vistas a content con sus márgenes, sin peso.
        val moving = (root.indexOfChild(top) + 1 until root.indexOfChild(tp)).map { root.getChildAt(it) }
        for (v in moving) {
            val lp = v.layoutParams as LinearLayout.LayoutParams
            root.removeView(v)
            // The margins are copied from the old LayoutParams and the weight is reset to 0, so
            // each moved view takes only its own height inside the wrapping column.
            content.addView(v, LinearLayout.LayoutParams(lp).apply { weight = 0f })
        }
        tp.removeView(results)
        content.addView(results, LinearLayout.LayoutParams(-1, -2))
        tp.addView(content, FrameLayout.LayoutParams(-1, -2))
    }

    /** Una tarjeta por combustible de los coches con la gasolinera encontrada
     *  cerca, o un aviso si no hay ninguna. */
    private fun loadMyFuels(box: LinearLayout, fuelKeys: List<String>) {
        val k = CalmaTheme
        // The heading is singular or plural by the number of car fuels: one fuel gives "Para tu
        // coche".
        box.addView(k.overline(this, if (fuelKeys.size > 1) "Para tus coches" else "Para tu coche"),
            LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(4), dp(4), 0, dp(8)) })
        // A placeholder line that both the success path and the failure path remove before adding
        // their own views.
        val pending = k.text(this, "Buscando la mejor para cada combustible…", 13f, k.mutedFg, 600)
        box.addView(pending)
        // This coroutine is not stored in searchJob or tripJob, so later searches and trip plans
        // leave it running.
        lifecycleScope.launch {
            try {
                val (lat, lon) = GasolinaModule.fetchLocation(this@GasolinaActivity)
                // found is read by the same index as fuelKeys. A null entry means no station was
                // found for that fuel.
                val found = withContext(Dispatchers.IO) { GasolinaModule.findFuels(lat, lon, fuelKeys) }
                box.removeView(pending)
                for ((i, fk) in fuelKeys.withIndex()) {
                    // When a station exists, the pair's first part supplies the fuel label and the
                    // second the Station shown on the card.
                    val stn = found[i]
                    if (stn == null) {
                        // When the key is not in keys, indexOf gives -1, getOrNull returns null,
                        // and the raw key is shown instead.
                        val label = labels.getOrNull(keys.indexOf(fk)) ?: fk
                        box.addView(k.text(this@GasolinaActivity, "$label: no hay ninguna en 10 km.",
                            13f, k.mutedFg, 600),
                            LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(4), 0, 0, dp(8)) })
                    } else box.addView(myFuelCard(stn.first.fuelLabel, stn.second),
                        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // Any failure other than cancellation replaces the placeholder with a single
                // notice for all car fuels.
                box.removeView(pending)
                box.addView(k.text(this@GasolinaActivity, "No pude buscar gasolineras para tus coches.",
                    13f, k.mutedFg, 600),
                    LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(4), 0, 0, dp(8)) })
            }
        }
    }

    /**
     * Builds a tappable card in the primary colour for one car fuel: fuel label, station name,
     * distance and price, then an arrow. A tap starts navigation when the coordinates are usable.
     */
    private fun myFuelCard(fuelLabel: String, s: GasolinaModule.Station): View {
        val k = CalmaTheme
        // The Spanish locale gives a decimal comma. For example, a price of 1.459 shows as "1,459
        // €" and 2.34 km shows as "2,3 km".
        val es = Locale("es", "ES")
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(16), dp(14))
            background = k.card(this@GasolinaActivity, 22f, k.primary)
            k.elevate(this, 4f)
            isClickable = true
            // The ripple is masked by a card shape of the same radius, so the press effect stays
            // inside the rounded corners.
            foreground = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, k.card(this@GasolinaActivity, 22f))
            addView(LinearLayout(this@GasolinaActivity).apply {
                orientation = LinearLayout.VERTICAL
                // The mask keeps the colour's RGB and clears any alpha bits outside 0xCC. An
                // opaque foreground therefore becomes about 80% opaque.
                addView(k.text(this@GasolinaActivity, fuelLabel.uppercase(es), 11.5f,
                    k.primaryFg and 0xCCFFFFFF.toInt(), 700).apply { letterSpacing = 0.08f })
                // The name is lower-cased, then each space-separated word is capitalised. For
                // example, "ESTACION NORTE" becomes "Estacion Norte".
                addView(k.text(this@GasolinaActivity,
                    s.rotulo.lowercase(es).split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(es) } },
                    16f, k.primaryFg, 700).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
                // Below 1 km the distance is shown in whole metres, truncated: 0.857 km gives "857
                // m". From 1 km up it is shown in km with one decimal.
                addView(k.text(this@GasolinaActivity,
                    (if (s.distKm < 1) "${(s.distKm * 1000).toInt()} m" else String.format(es, "%.1f km", s.distKm)) +
                        " · toca para ir", 12.5f, k.primaryFg and 0xCCFFFFFF.toInt()),
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(k.text(this@GasolinaActivity, String.format(es, "%.3f €", s.price), 20f,
                k.primaryFg, 700, true), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10); rightMargin = dp(8) })
            addView(k.icon(this@GasolinaActivity, R.drawable.ms_arrow_forward, k.primaryFg, 22))
            // A NaN or infinite coordinate gives no URI. The card is then still clickable but has
            // no tap action.
            val uri = if (!s.lat.isInfinite() && !s.lat.isNaN() && !s.lon.isInfinite() && !s.lon.isNaN())
                GasolinaModule.navigationUri(s.lat, s.lon) else null
            uri?.let { u -> setOnClickListener { navigate(Uri.parse(u)) } }
        }
    }

    /** Tarjeta colapsable de Viaje: cabecera con icono, título y flecha; al
     *  tocarla se abre el destino con el botón Buscar. */
    private fun tripCard(): View {
        val k = CalmaTheme
        // The "cerca_gasolina" preferences keep the last destination under "trip_dest". The field
        // is filled from it here, and run overwrites it on every trip search.
        val prefs = getSharedPreferences("cerca_gasolina", MODE_PRIVATE)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = k.card(this@GasolinaActivity, 22f)
            k.elevate(this, 1.5f)
            setPadding(dp(16), dp(12), dp(12), dp(12))
        }
        // Cabecera: icono · [Para un viaje / subtítulo] · flecha.
        val header = LinearLayout(this).apply {
            // The whole header row is clickable and toggles the panel below it.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isClickable = true
        }
        val icBox = FrameLayout(this).apply { background = k.oval(k.accent)
            addView(k.icon(this@GasolinaActivity, R.drawable.ms_route, k.primary, 20),
                FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)) }
        header.addView(icBox, LinearLayout.LayoutParams(dp(38), dp(38)).apply { rightMargin = dp(12) })
        header.addView(LinearLayout(this@GasolinaActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(k.text(this@GasolinaActivity, "Para un viaje", 15f, k.fg, 700))
            addView(k.text(this@GasolinaActivity, "Las más baratas por el camino, con tus combustibles", 12f, k.mutedFg)
                .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The chevron is turned 90 degrees while the panel is open and back to 0 when it closes.
        val fab = k.icon(this, R.drawable.ms_chevron_right, k.mutedFg, 22)
        header.addView(fab)
        root.addView(header)

        // Panel colapsable: destino + Buscar en una fila, oculto hasta tocar.
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
        }
        val dest = EditText(this).apply {
            hint = "¿A dónde vas? Ej.: Valencia"; setText(prefs.getString("trip_dest", ""))
            setSingleLine(); textSize = 15f; setTextColor(k.fg); setHintTextColor(k.mutedFg)
            typeface = k.sans(this@GasolinaActivity, 500)
            background = k.card(this@GasolinaActivity, 14f, k.bg)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // IME_ACTION_SEARCH puts a search key on the keyboard, and the editor listener below
            // treats it like pressing Buscar.
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
        }
        panel.addView(dest, LinearLayout.LayoutParams(0, -2, 1f))
        val go = MaterialButton(this).apply { text = "Buscar"; setTextColor(k.primaryFg)
            backgroundTintList = ColorStateList.valueOf(k.primary); cornerRadius = dp(14); isAllCaps = false
            setIconResource(R.drawable.ms_search); iconTint = ColorStateList.valueOf(k.primaryFg) }
        panel.addView(go, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        root.addView(panel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val imm = getSystemService(InputMethodManager::class.java)
        header.setOnClickListener {
            // Any visibility other than VISIBLE counts as closed. Opening the panel also focuses
            // the field and asks for the soft keyboard.
            val open = panel.visibility != View.VISIBLE
            panel.visibility = if (open) View.VISIBLE else View.GONE
            fab.rotation = if (open) 90f else 0f
            if (open) { dest.requestFocus(); imm.showSoftInput(dest, 0) }
        }
        // Saves the trimmed destination, hides the keyboard, then plans the trip with that same
        // trimmed text.
        val run = {
            prefs.edit().putString("trip_dest", dest.text.toString().trim()).apply()
            imm.hideSoftInputFromWindow(dest.windowToken, 0)
            planTrip(dest.text.toString().trim())
        }
        go.setOnClickListener { run() }
        // Returns true only for the search action, which consumes it. Other editor actions return
        // false and keep their default handling.
        dest.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) { run(); true } else false
        }
        return root
    }

    /** Planifica el viaje hasta [dest] con los combustibles de los coches
     *  (gasolina 95 si no hay ninguno) y lo pinta en la lista de resultados. */
    internal fun planTrip(dest: String) {
        // The radius search is cancelled as well, so its result cannot overwrite the route
        // progress or the trip list.
        tripJob?.cancel()
        searchJob?.cancel()
        mapAction?.alpha = 0.4f      // sin resultado para el mapa
        // lastResult is cleared so the map action has nothing to open while the trip is shown.
        lastResult = null
        results.removeAllViews()
        val note = CalmaTheme.text(this, "Buscando la ruta hasta $dest…", 13f, CalmaTheme.mutedFg, 600)
            .apply { setPadding(dp(4), dp(8), dp(4), dp(6)) }
        val bar = LinearProgressIndicator(this).apply {
            isIndeterminate = true; setIndicatorColor(CalmaTheme.primary)
            trackColor = CalmaTheme.border; trackCornerRadius = dp(3)
        }
        results.addView(note)
        results.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), dp(4), dp(4), dp(8)) })
        // When the cars have no fuels, the trip is planned for "g95" alone.
        val fuels = GasolinaModule.fuelKeysForCars(this).ifEmpty { listOf("g95") }
        // Stored as tripJob so that a later load or planTrip can cancel it.
        tripJob = lifecycleScope.launch {
            try {
                val (lat, lon) = GasolinaModule.fetchLocation(this@GasolinaActivity)
                val origin = RutaGasolina.Place("Aquí", lat, lon)
                val trip = RutaGasolina.plan(origin, dest, fuels) { done: Int, total: Int ->
                    // Progreso real: pasa de indeterminado a la parte hecha.
                    runOnUiThread {
                        // The first progress report makes the bar determinate. For example, done 3
                        // of total 8 fills three eighths. The update is posted through
                        // runOnUiThread, so the views change on the main thread whichever thread
                        // plan reports from.
                        bar.isIndeterminate = false
                        bar.max = total
                        bar.setProgressCompat(done, true)
                    }
                }
                renderTrip(trip)
            } catch (e: CancellationException) { throw e
            } catch (e: RutaGasolina.TripException) {
                // A TripException message is shown to the user as it is. Other failures get the
                // generic hint about the connection.
                results.removeAllViews(); calmaNote(e.message ?: "No pude preparar el viaje.")
            } catch (e: Exception) {
                results.removeAllViews(); calmaNote("No pude preparar el viaje. Mira si tienes conexión e inténtalo otra vez.")
            }
        }
    }

    /** Pinta el viaje: por combustible y tramo, la más barata y, si no
     *  coincide, la mejor sin desviarse. */
    private fun renderTrip(t: RutaGasolina.Trip) {
        val k = CalmaTheme
        val es = Locale("es", "ES")
        results.removeAllViews()
        val km = t.route.totalKm.toInt()
        // Minutes are split into hours and minutes: 135 gives "2 h 15 min", 65 gives "1 h 05 min",
        // and 45 gives "45 min".
        val h = t.route.minutes / 60; val m = t.route.minutes % 60
        val time = if (h > 0) "$h h ${"%02d".format(m)} min" else "$m min"
        results.addView(k.text(this, "Hasta ${t.to.name}", 18f, k.fg, 700)
            .apply { setPadding(dp(4), dp(8), dp(4), 0) })
        // The price date is appended only when it is not blank.
        calmaNote("$km km · unas $time en coche" +
            if (t.date.isNotBlank()) " · precios del ${t.date}" else "")

        // Sin desvío: la gasolinera está en la misma ruta.
        val sinDesvio = { ts: RutaGasolina.TripStation -> ts.detourKm < 0.1 }

        for (f in t.fuels) {
            results.addView(k.overline(this, f.fuelLabel)
                .apply { setPadding(dp(4), dp(10), dp(4), dp(8)) })
            val global = f.cheapest
            // With no station for this fuel anywhere near the route, one note is added and its
            // sections are skipped.
            if (global == null) {
                calmaNote("No hay gasolineras con ${f.fuelLabel} cerca de la ruta."); continue
            }
            // The fuel's sections are worked out from the route's total km. Each section gets a km
            // heading, then its cheapest card.
            for (tr in f.tramos(t.route.totalKm)) {
                results.addView(k.text(this, "Del km ${tr.fromKm.toInt()} al ${tr.toKm.toInt()}", 13f, k.mutedFg, 700)
                    .apply { setPadding(dp(4), dp(6), dp(4), dp(6)) })
                val best = tr.cheapest
                // An empty section tells the user to fill up before entering it, then moves on to
                // the next section.
                if (best == null) {
                    calmaNote("Ninguna con ${f.fuelLabel} en este tramo: llena antes de entrar en él."); continue
                }
                // Compared with ==. When the section's cheapest equals the trip-wide cheapest, it
                // is labelled as the trip's best and drawn highlighted.
                val delViaje = best == global
                val tag = (if (delViaje) "La más barata del viaje" else "La más barata del tramo") +
                    (if (sinDesvio(best)) ", sin desviarte" else "")
                tripStationCard(best, km, tag, es, delViaje)
                val onRoute = tr.cheapestOnRoute
                // The on-route option gets a second card only when it differs from best. A best
                // that is already on the route is not repeated.
                if (onRoute != null && onRoute != best) {
                    tripStationCard(onRoute, km, "La mejor sin desviarte", es)
                }
            }
        }
    }

    /** Gasolinera del viaje: km en la ruta, desvío, municipio y precio. */
    private fun tripStationCard(ts: RutaGasolina.TripStation, total: Int, tag: String?, es: Locale, best: Boolean = false) {
        val k = CalmaTheme
        val s = ts.station
        // The highlighted card reverses the colours: primary background, primaryFg text, and a
        // subtitle in primaryFg at alpha 0xCC.
        val fg = if (best) k.primaryFg else k.fg
        val sub = if (best) k.primaryFg and 0xCCFFFFFF.toInt() else k.mutedFg
        // Rótulo y municipio con cada palabra en mayúscula inicial.
        val title = { str: String ->
            str.lowercase(es).split(" ").joinToString(" ") { w -> w.replaceFirstChar { c -> c.titlecase(es) } }
        }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(18), dp(14))
            background = k.card(this@GasolinaActivity, 22f, if (best) k.primary else k.card)
            k.elevate(this, if (best) 4f else 1.5f)
            isClickable = true
            foreground = RippleDrawable(ColorStateList.valueOf(0x22004B59), null, k.card(this@GasolinaActivity, 22f))
        }
        val ic = FrameLayout(this).apply { background = k.oval(if (best) 0x26FFFFFF else k.accent)
            addView(k.icon(this@GasolinaActivity, R.drawable.ms_local_gas_station,
                k.primaryFg.takeIf { best } ?: k.primary, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)) }
        row.addView(ic, LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(12) })
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag?.let { addView(k.text(this@GasolinaActivity, it, 11.5f, if (best) k.primaryFg else k.primary, 700),
                LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(3) }) }
            addView(k.text(this@GasolinaActivity, title(s.rotulo), 15.5f, fg, 700)
                .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
            // Desvío: menos de 100 m cuenta como en la ruta; por debajo de 1 km,
            // en metros redondeados hacia arriba a múltiplos de 50.
            val desvio = when {
                ts.detourKm < 0.1 -> "en la misma ruta"
                // For example, 0.37 km gives 370/50 = 7.4, truncated to 7, then 7*50+50 = 400 m.
                // Likewise 0.12 km gives 2*50+50 = 150 m.
                ts.detourKm < 1 -> "a ${(ts.detourKm * 1000 / 50).toInt() * 50 + 50} m de la ruta"
                else -> String.format(es, "a %.1f km de la ruta", ts.detourKm)
            }
            // The km along the route is truncated. For example, "km 123 de 350 · en la misma
            // ruta".
            addView(k.text(this@GasolinaActivity, "km ${ts.kmAlong.toInt()} de $total · $desvio", 12.5f, sub)
                .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            // The town line is added only when the city is not blank, and it is title-cased like
            // the station name.
            if (s.city.isNotBlank()) addView(k.text(this@GasolinaActivity, title(s.city), 11.5f, sub)
                .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(k.text(this, String.format(es, "%.3f €", s.price), 19f, fg, 700, true),
            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
        // A tap sends the station's coordinates to navigate through the URI built by
        // GasolinaModule.
        row.setOnClickListener { navigate(Uri.parse(GasolinaModule.navigationUri(s.lat, s.lon))) }
        results.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    /**
     * Appends a muted text line below whatever results already holds. The trip, Calma and load
     * code use it for headings, notes and errors.
     */
    private fun calmaNote(t: String) =
        results.addView(CalmaTheme.text(this, t, 13f, CalmaTheme.mutedFg, 600)
            .apply { setPadding(dp(4), dp(8), dp(4), dp(10)) })

    /** Resultado en la apariencia Calma, en el orden elegido; la primera se
     *  destaca solo si el orden es de más baratas. */
    private fun renderCalma(r: GasolinaModule.SearchResult) {
        val k = CalmaTheme
        results.removeAllViews()
        // The map action turns fully opaque only when there are stations to show.
        mapAction?.alpha = if (r.stations.isEmpty()) 0.4f else 1f
        if (r.stations.isEmpty()) {
            calmaNote("Sin gasolineras con ${r.fuelLabel} en ${r.radioKm} km. Prueba con más radio o cambia de combustible.")
            return
        }
        // The order is read back from the preferences that load saved before searching.
        val caras = GasolinaModule.prefOrder(this) == "desc"
        // A header line such as "5 más baratas en 10 km" followed by the price date.
        calmaNote("${r.stations.size} ${if (caras) "más caras" else "más baratas"} en ${r.radioKm} km · precios del ${r.date}")
        val es = Locale("es", "ES")
        for ((i, s) in r.stations.withIndex()) {
            val best = i == 0 && !caras // solo la más barata se destaca; en "caras" ninguna
            val fg = if (best) k.primaryFg else k.fg
            val sub = if (best) k.primaryFg and 0xCCFFFFFF.toInt() else k.mutedFg
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(14), dp(18), dp(14))
                background = k.card(this@GasolinaActivity, 22f, if (best) k.primary else k.card)
                k.elevate(this, if (best) 4f else 1.5f)
                isClickable = true
                foreground = RippleDrawable(ColorStateList.valueOf(0x22004B59), null, k.card(this@GasolinaActivity, 22f))
            }
            // icono gasolinera en círculo
            val ic = FrameLayout(this).apply { background = k.oval(if (best) 0x26FFFFFF else k.accent)
                addView(k.icon(this@GasolinaActivity, R.drawable.ms_local_gas_station,
                    k.primaryFg.takeIf { best } ?: k.primary, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)) }
            row.addView(ic, LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(12) })
            // centro: marca · distancia+dirección
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(k.text(this@GasolinaActivity, s.rotulo.lowercase(es).split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(es) } }, 15.5f, fg, 700)
                    .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
                val dist = if (s.distKm < 1) "${(s.distKm * 1000).toInt()} m" else String.format(es, "%.1f km", s.distKm)
                // Address and city are joined with blanks dropped, then each word is title-cased
                // like the station name.
                val dir = listOf(s.address, s.city).filter { it.isNotBlank() }.joinToString(", ")
                    .lowercase(es).split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(es) } }
                // The highlighted first card replaces the address with "la más barata". The others
                // show the distance and the address, with blanks dropped.
                val line = if (best) "$dist · la más barata"
                    else listOf(dist, dir).filter { it.isNotBlank() }.joinToString(" · ")
                addView(k.text(this@GasolinaActivity, line, 12.5f, sub)
                    .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
                if (s.schedule.isNotBlank()) addView(k.text(this@GasolinaActivity, s.schedule, 11.5f, sub)
                    .apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // precio
            row.addView(k.text(this, String.format(es, "%.3f €", s.price), 19f, fg, 700, true),
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
            // NaN or infinite coordinates leave the row clickable but without navigation.
            val uri = if (!s.lat.isInfinite() && !s.lat.isNaN() && !s.lon.isInfinite() && !s.lon.isNaN())
                GasolinaModule.navigationUri(s.lat, s.lon) else null
            uri?.let { u -> row.setOnClickListener { navigate(Uri.parse(u)) } }
            results.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    /** Resultado clásico: cada gasolinera como una tarjeta grande y legible.
     *  Toda la tarjeta es el botón a navegación. */
    private fun renderResult(r: GasolinaModule.SearchResult) {
        // Delegates to renderCalma in Calma. The rest of this method draws the classic, text-only
        // cards.
        if (calma) { renderCalma(r); return }
        results.removeAllViews()
        if (r.stations.isEmpty()) {
            addText("⛽ Sin gasolineras con ${r.fuelLabel} en ${r.radioKm} km. " +
                "Prueba con más radio o cambia de combustible.", 0xFF163A24.toInt())
            return
        }
        // The order wording comes from the stored preference, matching the order that load saved.
        val which = if (GasolinaModule.prefOrder(this) == "desc") "más caras" else "más baratas"
        addText("⛽ Las ${r.stations.size} $which · ${r.fuelLabel}\n" +
            "Dentro de ${r.radioKm} km · datos ${r.date}", 0xFF163A24.toInt(), bold = true)
        r.stations.forEachIndexed { i, s ->
            val addr = listOf(s.address, s.city).filter { it.isNotBlank() }.joinToString(", ")
            val text = buildString {
                // Formatted with the device's default locale, so the decimal separator follows the
                // system setting, unlike the Calma cards.
                append("⛽  ${i + 1}  ·  ${String.format(Locale.getDefault(), "%.3f", s.price)} €/L\n")
                append("${s.rotulo}  ·  ${String.format(Locale.getDefault(), "%.2f", s.distKm)} km")
                if (addr.isNotBlank()) append("\n📍 $addr")
                if (s.schedule.isNotBlank()) append("\n🕒 ${s.schedule}")
            }
            val uri = if (!s.lat.isInfinite() && !s.lat.isNaN() && !s.lon.isInfinite() && !s.lon.isNaN())
                GasolinaModule.navigationUri(s.lat, s.lon) else null
            // Only the first card is highlighted, and only when the order is ascending.
            addStation(text, uri, highlight = i == 0 && GasolinaModule.prefOrder(this) != "desc")
        }
    }

    /** Abre el mapa con el último resultado de búsqueda. */
    private fun openMapWithLastResult() {
        // Returns without opening anything when no radius result is on screen.
        val r = lastResult ?: return
        val intent = android.content.Intent(this, GasolinaMapActivity::class.java).apply {
            putExtra("gasolina_fuel_key", r.fuelKey)
            putExtra("gasolina_fuel_label", r.fuelLabel)
            putExtra("gasolina_radio_km", r.radioKm)
            putExtra("gasolina_center_lat", r.centerLat)
            putExtra("gasolina_center_lon", r.centerLon)
            // The stations travel as a string made by GasolinaMapActivity.encodeStations, next to
            // the search centre, radius, fuel and date.
            putExtra("gasolina_result_json", GasolinaMapActivity.encodeStations(r.stations))
            putExtra("gasolina_date", r.date)
        }
        startActivity(intent)
    }

    /** Una gasolinera como card grande de Material (MaterialCardView
     *  redondeado + texto grande). Si hay [url], toda la card lleva a la
     *  navegación. */
    private fun addStation(text: String, url: String?, highlight: Boolean = false) {
        // Paleta según apariencia: Calma usa la suya y rellena la destacada.
        val calmaOn = LookStore.isCalma(this)
        // In Calma, a highlighted card gets the primary fill, a darker stroke and primaryFg text.
        // Otherwise fixed light colours are used.
        val bg = if (calmaOn && highlight) CalmaTheme.primary
            else if (calmaOn) CalmaTheme.card else 0xFFFFFFFF.toInt()
        val stroke = if (calmaOn && highlight) CalmaTheme.primaryDark
            else if (calmaOn) CalmaTheme.border else 0xFF9DD9AE.toInt()
        val fg = if (calmaOn && highlight) CalmaTheme.primaryFg
            else if (calmaOn) CalmaTheme.fg else 0xFF163A24.toInt()
        val card = MaterialCardView(this).apply {
            radius = dp(22).toFloat()
            cardElevation = dp(if (highlight && calmaOn) 4 else 2).toFloat()
            strokeWidth = dp(1)
            strokeColor = stroke
            setCardBackgroundColor(bg)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
            isClickable = true
            isFocusable = true
        }
        // ribbon "★ LA MÁS BARATA" en la destacada de la apariencia Calma
        val shown = if (calmaOn && highlight) "★ LA MÁS BARATA\n$text" else text
        val tv = TextView(this).apply {
            this.text = shown
            textSize = 16f
            setTextColor(fg)
            setPadding(dp(18), dp(16), dp(18), dp(16))
        }
        card.addView(tv)
        // With a null url, the card stays clickable but has no tap action.
        url?.let { u -> card.setOnClickListener { navigate(Uri.parse(u)) } }
        results.addView(card)
    }

    /** Tarjeta de gasolinera con los colores fijos, sin apariencia Calma. */
    private fun addStationLegacy(text: String, url: String?) {
        // Draws the same card that addStation draws when the Calma look is off and nothing is
        // highlighted.
        val card = MaterialCardView(this).apply {
            radius = dp(22).toFloat()
            cardElevation = dp(2).toFloat()
            strokeWidth = dp(1)
            strokeColor = 0xFF9DD9AE.toInt()
            setCardBackgroundColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
            isClickable = true
            isFocusable = true
        }
        val tv = TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(0xFF163A24.toInt())
            setPadding(dp(18), dp(16), dp(18), dp(16))
        }
        card.addView(tv)
        url?.let { u -> card.setOnClickListener { navigate(Uri.parse(u)) } }
        results.addView(card)
    }

    private fun addText(text: String, color: Int, bold: Boolean = false) {
        val tv = TextView(this)
        tv.text = text
        tv.textSize = 16f
        tv.setTextColor(color)
        // Bold keeps the TextView's current typeface family and only adds the bold style.
        if (bold) tv.setTypeface(tv.typeface, Typeface.BOLD)
        tv.setPadding(dp(8), dp(8), dp(8), dp(16))
        results.addView(tv)
    }

    /** Navegar: Waze o Maps según cuál se haya usado más en 30 días; si la
     *  elegida no está instalada, un geo: genérico. Sin acceso de uso, abre
     *  los ajustes para concederlo. */
    private fun navigate(uri: Uri) {
        // Both coordinates are read from the "lat" and "lon" query parameters. If either is
        // missing or not a number, the method returns without doing anything.
        val lat = uri.getQueryParameter("lat")?.toDoubleOrNull() ?: return
        val lon = uri.getQueryParameter("lon")?.toDoubleOrNull() ?: return
        // Without usage access, the system settings screen opens and navigation stops. The tap has
        // to be repeated after access is granted.
        if (!hasUsageAccess()) { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); return }
        val waze = usage("com.waze")
        val maps = usage("com.google.android.apps.maps")
        // The comparison is strict, so ties, including both apps at 0 ms, choose Google Maps.
        val intent = if (waze > maps)
            Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=$lat,$lon&navigate=yes")).setPackage("com.waze")
        else
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lon&mode=d")).setPackage("com.google.android.apps.maps")
        // resolveActivity is null when the chosen package cannot handle the intent. In that case a
        // generic geo: intent goes to any map app.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$lat,$lon")))
    }

    private fun usage(pkg: String): Long {
        val now = System.currentTimeMillis()
        // The window is 30 × 86,400,000 ms, which is 30 days. All daily buckets for the package
        // are summed, and with no buckets the total is 0.
        return getSystemService(UsageStatsManager::class.java)
            .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 30L * 86_400_000, now)
            .filter { it.packageName == pkg }.sumOf { it.totalTimeInForeground }
    }

    private fun hasUsageAccess(): Boolean {
        val mode = getSystemService(AppOpsManager::class.java)
            .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        // Only MODE_ALLOWED counts as granted. MODE_DEFAULT and every other mode return false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Converts dp to pixels and truncates. For example, 3 dp at density 2.625 gives 7.875, which
     * becomes 7 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
