/*
 * Shows a map where the user sets a search center and radius, runs the fuel-price search for that
 * area, and draws each result as a price marker that opens a dialog with a navigation button.
 * Launch extras seed the fuel type, radius, center and an initial station list encoded by
 * encodeStations, which onCreate decodes and draws before any new search. The center is shared
 * state: long press, the location button, dragging the center marker and place geocoding all
 * change it, and each change redraws the radius circle from it. Stations are refetched only when
 * the search button is pressed, which replaces the list and redraws the markers.
 */
package com.pelrolin.cerca.ui

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.slider.Slider
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.service.AddressResolver

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Mapa interactivo para la consulta de gasolineras. El usuario controla
 * el centro de búsqueda (mantiene pulsado el mapa, usa el botón de
 * ubicación, o arrastra el marker central) y el radio (slider) y lanza
 * las consultas de precios. Cada gasolinera se dibuja como un globo con
 * el precio; tocarlo abre un diálogo con dirección, horario y botón Navegar
 * que decide Waze vs Google Maps según el uso de los últimos 30 días.
 */
class GasolinaMapActivity : AppCompatActivity() {

  /**
   * Intent extra keys shared with whatever launches this activity; the result extra carries the
   * JSON that encodeStations produces.
   */
  companion object {
    const val EXTRA_FUEL_KEY = "gasolina_fuel_key"
    const val EXTRA_FUEL_LABEL = "gasolina_fuel_label"
    const val EXTRA_RADIO_KM = "gasolina_radio_km"
    const val EXTRA_DATE = "gasolina_date"
    const val EXTRA_RESULT_JSON = "gasolina_result_json"
    const val EXTRA_CENTER_LAT = "gasolina_center_lat"
    const val EXTRA_CENTER_LON = "gasolina_center_lon"

    /**
     * Serializes stations to a JSON array for the result extra. A non-finite price, lat or lon is
     * written as JSON null because org.json rejects NaN and infinite numbers; decodeStations reads
     * those nulls back as NaN.
     */
    fun encodeStations(stations: List<GasolinaModule.Station>): String {
      val arr = JSONArray()
      for (s in stations) {
        val o = JSONObject()
        o.put("rotulo", s.rotulo)
        o.put("price", s.price.takeIf { it.isFinite() } ?: JSONObject.NULL)
        o.put("dist_km", s.distKm)
        o.put("address", s.address)
        o.put("city", s.city)
        o.put("schedule", s.schedule)
        o.put("lat", s.lat.takeIf { it.isFinite() } ?: JSONObject.NULL)
        o.put("lon", s.lon.takeIf { it.isFinite() } ?: JSONObject.NULL)
        arr.put(o)
      }
      return arr.toString()
    }

    /**
     * Reverses encodeStations and tolerates bad input: null or blank text and any parse error give
     * an empty list, and entries that are not objects are skipped. Missing fields fall back to "?"
     * for the name, NaN for price and coordinates, and 0.0 for distance.
     */
    private fun decodeStations(json: String?): List<GasolinaModule.Station> {
      if (json.isNullOrBlank()) return emptyList()
      return try {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
          val o = arr.optJSONObject(i) ?: return@mapNotNull null
          GasolinaModule.Station(
            rotulo = o.optString("rotulo").ifBlank { "?" },
            price = o.optDouble("price", Double.NaN),
            distKm = o.optDouble("dist_km", 0.0),
            address = o.optString("address"),
            city = o.optString("city"),
            schedule = o.optString("schedule"),
            lat = o.optDouble("lat", Double.NaN),
            lon = o.optDouble("lon", Double.NaN)
          )
        }
      } catch (e: Exception) { emptyList() }
    }
  }

  private lateinit var map: MapView
  private lateinit var hint: TextView
  private lateinit var slider: Slider
  private lateinit var radiusLabel: TextView
  private lateinit var searchHere: MaterialButton
  private lateinit var placeInput: EditText
  private lateinit var goPlace: MaterialButton
  /**
   * Both overlays are replaced on each redraw, so these hold the current instance that must be
   * removed before a new one is added.
   */
  private var centerMarker: Marker? = null
  private var radiusCircle: Polygon? = null

  /**
   * Holds the markers for the current stations so drawStationMarkers can remove exactly these
   * overlays and leave the center marker, circle and tap overlay in place.
   */
  private val stationMarkers = mutableListOf<Marker>()
  private var stations: List<GasolinaModule.Station> = emptyList()
  private var fuelKey: String = "g95"
  private var fuelLabel: String = "Gasolina 95"
  private var lastDate: String = ""
  /**
   * Fallback center, used when the launch intent has no finite coordinates.
   */
  private var center = GeoPoint(40.4168, -3.7038)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gasolina_map)

    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
    toolbar.setNavigationOnClickListener { finish() }

    fuelKey = intent.getStringExtra(EXTRA_FUEL_KEY) ?: "g95"
    fuelLabel = intent.getStringExtra(EXTRA_FUEL_LABEL) ?: "Gasolina 95"
    lastDate = intent.getStringExtra(EXTRA_DATE) ?: ""
    // The radius is clamped to 5..50 km: an extra of 80 becomes 50, 2 becomes 5, and a missing
    // extra gives 10.
    val radioKm = intent.getIntExtra(EXTRA_RADIO_KM, 10).coerceIn(5, 50)

    val cLat = intent.getDoubleExtra(EXTRA_CENTER_LAT, Double.NaN)
    val cLon = intent.getDoubleExtra(EXTRA_CENTER_LON, Double.NaN)
    // Only a pair of finite coordinates replaces the default center; the NaN defaults above mark
    // an absent extra.
    if (!cLat.isInfinite() && !cLat.isNaN() && !cLon.isInfinite() && !cLon.isNaN()) {
      center = GeoPoint(cLat, cLon)
    }

    stations = decodeStations(intent.getStringExtra(EXTRA_RESULT_JSON))

    map = findViewById(R.id.map)
    map.setMultiTouchControls(true)
    map.setBuiltInZoomControls(false)
    map.setTilesScaledToDpi(true)
    map.setUseDataConnection(true)
    map.setTileSource(MapLayerHelper.currentTileSource(this))
    map.controller.setZoom(13.0)
    map.controller.setCenter(center)

    // A long press moves the search center, and single taps are left unhandled. hint is assigned
    // further down, but the listener only runs after onCreate has finished.
    val tapListener = object : MapEventsReceiver {
      override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
      override fun longPressHelper(p: GeoPoint?): Boolean {
        if (p != null) { moveCenterTo(p); hint.visibility = View.GONE }
        return true
      }
    }
    map.overlays.add(MapEventsOverlay(tapListener))

    hint = findViewById(R.id.hint_center)
    slider = findViewById(R.id.slider_radius)
    radiusLabel = findViewById(R.id.label_radius)
    slider.value = radioKm.toFloat()
    radiusLabel.text = radiusLabelText(radioKm)
    // Moving the slider redraws the circle live but does not refetch stations.
    slider.addOnChangeListener { _, value, _ ->
      radiusLabel.text = radiusLabelText(value.toInt())
      drawRadiusCircle()
    }

    searchHere = findViewById(R.id.btn_search_here)
    searchHere.setOnClickListener { fetchAndRender() }

    placeInput = findViewById(R.id.input_place)
    goPlace = findViewById(R.id.btn_go_place)
    // Shared by the button and the keyboard action; blank input is ignored.
    val submitPlace: () -> Unit = {
      val q = placeInput.text?.toString()?.trim().orEmpty()
      if (q.isNotBlank()) { hideKeyboard(placeInput); geocodeAndCenter(q) }
    }
    goPlace.setOnClickListener { submitPlace() }
    // Only the Search and Done keyboard actions submit; any other action returns false so its
    // default handling still runs.
    placeInput.setOnEditorActionListener { _, actionId, _ ->
      when (actionId) {
        EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> { submitPlace(); true }
        else -> false
      }
    }

    findViewById<FloatingActionButton>(R.id.fab_my_location).setOnClickListener {
      // Runs in the activity's lifecycle scope, so a pending location lookup is cancelled if the
      // activity is destroyed.
      lifecycleScope.launch {
        val (lat, lon) = GasolinaModule.fetchLocation(this@GasolinaMapActivity)
        moveCenterTo(GeoPoint(lat.toDouble(), lon.toDouble()))
        map.controller.animateTo(center)
        hint.visibility = View.GONE
      }
    }

    // The center marker is drawn first so drawStationMarkers can move it to the top of the
    // overlays; the circle reads the slider value set above.
    drawCenterMarker()
    drawRadiusCircle()
    drawStationMarkers()
    updateToolbarSubtitle()
  }

  private fun radiusLabelText(km: Int): String = "Radio de búsqueda: $km km"

  private fun updateToolbarSubtitle() {
    // Example: with 7 stations and a date, the subtitle reads "Gasolina 95 · 7 gasolineras ·
    // <date>". A blank date drops the last part, and an empty list shows only the no-results text.
    val text = when {
      stations.isEmpty() -> "$fuelLabel · sin resultados"
      else -> "$fuelLabel · ${stations.size} gasolineras" +
        (if (lastDate.isNotBlank()) " · $lastDate" else "")
    }
    findViewById<MaterialToolbar>(R.id.toolbar).subtitle = text
  }

  /**
   * Moves the existing center marker instead of recreating it, so its drag listener stays
   * attached.
   */
  private fun moveCenterTo(p: GeoPoint) {
    center = p
    centerMarker?.position = p
    drawRadiusCircle()
    map.invalidate()
  }

  private fun drawCenterMarker() {
    // Removes any previous center marker, so repeated calls leave exactly one.
    centerMarker?.let { map.overlays.remove(it) }
    val bmp = PriceLabelRenderer.buildCenterPin(this)
    centerMarker = Marker(map).apply {
      position = this@GasolinaMapActivity.center
      setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
      icon = BitmapDrawable(resources, bmp)
      title = "Centro de búsqueda"
      // Dragging updates the center continuously and redraws the circle. The info window is
      // disabled and taps are consumed, so a tap on the pin does nothing.
      isDraggable = true
      setInfoWindow(null)
      setOnMarkerClickListener { _, _ -> true }
      setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
        override fun onMarkerDragStart(m: Marker) { hint.visibility = View.GONE }
        override fun onMarkerDrag(m: Marker) {
          this@GasolinaMapActivity.center = m.position
          drawRadiusCircle()
        }
        override fun onMarkerDragEnd(m: Marker) {
          this@GasolinaMapActivity.center = m.position
          drawRadiusCircle()
          map.invalidate()
        }
      })
    }
    map.overlays.add(centerMarker)
  }

  private fun drawRadiusCircle() {
    // Removing and re-inserting at index 0 keeps the circle first in the overlay list, below the
    // markers, so their taps are handled first.
    radiusCircle?.let { map.overlays.remove(it) }
    // The slider value is in km, so 12.5 becomes a 12,500 m circle.
    val radiusM = slider.value * 1000.0
    radiusCircle = Polygon(map).apply {
      points = Polygon.pointsAsCircle(center, radiusM)
      fillPaint.color = 0x221565C0
      outlinePaint.color = 0xFF1565C0.toInt()
      outlinePaint.strokeWidth = 3f
      infoWindow = null
    }
    map.overlays.add(0, radiusCircle)
    map.invalidate()
  }

  private fun drawStationMarkers() {
    for (m in stationMarkers) map.overlays.remove(m)
    stationMarkers.clear()
    if (stations.isEmpty()) { map.invalidate(); return }

    // A station with a non-finite price is ranked as Double.MAX_VALUE and never wins unless every
    // price is non-finite. In that case minByOrNull returns the first station.
    val cheapest = stations.minByOrNull { it.price.takeIf(Double::isFinite) ?: Double.MAX_VALUE }
    for ((idx, s) in stations.withIndex()) {
      if (!s.lat.isFinite() || !s.lon.isFinite()) continue
      // The identity check flags a single marker even when several stations share the lowest
      // price: the first one minByOrNull met.
      val isCheapest = s === cheapest
      // idx is the position in the full list, so stations skipped for missing coordinates leave
      // gaps in the ranks shown in the dialog.
      val bmp = PriceLabelRenderer.build(this, s.price, idx, isCheapest)
      val m = Marker(map).apply {
        position = GeoPoint(s.lat, s.lon)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        icon = BitmapDrawable(resources, bmp)
        title = s.rotulo
        setInfoWindow(null)
        // Returning true consumes the tap, so the marker's default click behavior does not run.
        setOnMarkerClickListener { _, _ -> showStationDialog(s, idx + 1); true }
      }
      stationMarkers += m
      map.overlays.add(m)
    }
    // El marker del centro arriba para que nunca quede tapado por los globos.
    centerMarker?.let { map.overlays.remove(it); map.overlays.add(it) }
    map.invalidate()
  }

  private fun showStationDialog(s: GasolinaModule.Station, rank: Int) {
    // Address and city are joined only when non-blank; when both are blank, the location line is
    // left out.
    val addr = listOf(s.address, s.city).filter { it.isNotBlank() }.joinToString(", ")
    val msg = buildString {
      append("⛽  #$rank\n")
      // The price has three decimals and the distance two, both formatted with the device locale,
      // so the decimal separator follows it.
      append("${"%.3f".format(Locale.getDefault(), s.price)} €/L · ")
      append("${"%.2f".format(Locale.getDefault(), s.distKm)} km\n")
      if (addr.isNotBlank()) append("\n📍 $addr\n")
      if (s.schedule.isNotBlank()) append("🕒 ${s.schedule}")
    }
    AlertDialog.Builder(this)
      .setTitle(s.rotulo)
      .setMessage(msg)
      .setPositiveButton("Navegar") { _, _ -> navigate(s.lat, s.lon) }
      .setNegativeButton("Cerrar", null)
      .show()
  }

  /**
   * Reads the center and slider at click time. The button is disabled and relabeled until the
   * finally block restores it, so it cannot start overlapping searches.
   */
  private fun fetchAndRender() = lifecycleScope.launch {
    searchHere.isEnabled = false
    val prevText = searchHere.text
    searchHere.text = "Buscando…"
    // Truncates the slider value, so 12.7 km is sent as 12.
    val radioKm = slider.value.toInt()
    try {
      // The search runs on the IO dispatcher, and its results are applied on the main thread after
      // withContext returns.
      val result = withContext(Dispatchers.IO) {
        GasolinaModule.search(
          lat = center.latitude,
          lon = center.longitude,
          radioKm = radioKm,
          fuel = fuelKey,
          limit = GasolinaModule.prefLimit(this@GasolinaMapActivity),
          order = GasolinaModule.prefOrder(this@GasolinaMapActivity)
        )
      }
      // A successful search replaces the list and date even when it is empty, which clears the old
      // markers.
      stations = result.stations
      lastDate = result.date
      drawStationMarkers()
      updateToolbarSubtitle()
      if (result.stations.isEmpty()) {
        Toast.makeText(
          this@GasolinaMapActivity,
          "Sin gasolineras con $fuelLabel en $radioKm km",
          Toast.LENGTH_LONG
        ).show()
      }
    } catch (e: Exception) {
      // After any failure the previous stations stay on the map, and the toast shows the exception
      // message or a generic text.
      Toast.makeText(
        this@GasolinaMapActivity,
        "Error: ${e.message ?: "no pude consultar"}",
        Toast.LENGTH_LONG
      ).show()
    } finally {
      searchHere.text = prevText
      searchHere.isEnabled = true
    }
  }

  // ---- Navegación -----------------------------------------------------
  //
  // Decisión Waze vs Google Maps a partir de UsageStatsManager. La uri
  // google.navigation: abre el modo turn-by-turn dentro de Maps.
  private fun navigate(lat: Double, lon: Double) {
    // Without usage access, the user is sent to the system settings and no navigation starts;
    // tapping Navegar again after access is granted proceeds.
    if (!hasUsageAccess()) {
      startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
      return
    }
    val wazeMs = usage("com.waze")
    val mapsMs = usage("com.google.android.apps.maps")
    // Waze is picked only with strictly more foreground time; ties, including both being zero,
    // pick Google Maps.
    val intent = if (wazeMs > mapsMs) {
      Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=$lat,$lon&navigate=yes"))
        .setPackage("com.waze")
    } else {
      Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lon&mode=d"))
        .setPackage("com.google.android.apps.maps")
    }
    // Fallback si el package escogido no está instalado: jugamos con geo: puro.
    if (intent.resolveActivity(packageManager) != null) {
      startActivity(intent)
    } else {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$lat,$lon")))
    }
  }

  /**
   * Sums one package's foreground time over daily buckets covering the last 30 days.
   * 30L*24*3600*1000 is 2,592,000,000 ms, and the Long literal keeps that product out of Int
   * range.
   */
  private fun usage(pkg: String): Long {
    val now = System.currentTimeMillis()
    return getSystemService(UsageStatsManager::class.java)
      .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 30L*24*3600*1000, now)
      .filter { it.packageName == pkg }
      .sumOf { it.totalTimeInForeground }
  }

  private fun hasUsageAccess(): Boolean {
    val opsManager = getSystemService(AppOpsManager::class.java)
    val mode = @Suppress("DEPRECATION")
    opsManager.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName
    )
    // Only MODE_ALLOWED counts as granted; any other mode sends the user to the settings screen.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  // ---- Búsqueda de lugar ---------------------------------------------
  //
  // Geocodificación directa con AddressResolver para que el usuario
  // reencuadre el mapa por nombre de ciudad/barrio/dirección en vez de
  // tener que mover el centro a ojo. No redibuja los markers de gasolineras
  // (la consulta de precios sigue siendo manual via "Buscar aquí"):
  // solo mueve el centro + zoom al lugar y avisa al usuario.

  private fun hideKeyboard(view: View) {
    // If the service is not an InputMethodManager, the keyboard is left as it is.
    val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(view.windowToken, 0)
  }

  private fun geocodeAndCenter(query: String) = lifecycleScope.launch {
    // The searching toast is cancelled as soon as the lookup returns, and a thrown lookup error is
    // handled the same way as no results.
    val toast = Toast.makeText(this@GasolinaMapActivity, "Buscando “$query”…", Toast.LENGTH_SHORT)
    toast.show()
    val hits = try { AddressResolver.search(query, limit = 5) } catch (_: Exception) { emptyList() }
    toast.cancel()
    when {
      hits.isEmpty() -> Toast.makeText(
        this@GasolinaMapActivity,
        "Sin resultados para “$query”", Toast.LENGTH_LONG
      ).show()
      // One hit centers the map directly. Two or more hits open a chooser that lists their short
      // names in the same order, so the tapped index maps back into hits.
      hits.size == 1 -> centerOnHit(hits.first())
      else -> {
        val items = hits.map { shortName(it.displayName) }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this@GasolinaMapActivity)
          .setTitle("Elige el resultado")
          .setItems(items) { _, which -> centerOnHit(hits[which]) }
          .setNegativeButton("Cancelar", null)
          .show()
      }
    }
  }

  /**
   * Example: "Street, District, City, Region, Country" becomes "Street, District, City"; a name
   * with fewer than three parts is kept whole.
   */
  private fun shortName(displayName: String): String =
    // El nombre completo trae muchos campos separados por comas; para
    // la lista del diálogo basta con los tres primeros.
    displayName.split(",").map { it.trim() }.take(3).joinToString(", ")

  private fun centerOnHit(hit: AddressResolver.SearchHit) {
    val pt = GeoPoint(hit.lat, hit.lng)
    moveCenterTo(pt)
    map.controller.animateTo(pt)
    // Zoom is reset to 13, so every hit ends at the same scale as the initial view.
    map.controller.setZoom(13.0)
    hint.visibility = View.GONE
    Toast.makeText(
      this,
      "Centrado en ${shortName(hit.displayName)}. Pulsa “Buscar aquí” para actualizar precios.",
      Toast.LENGTH_LONG
    ).show()
  }

  /**
   * Forwarded to the MapView so it resumes and pauses together with the activity.
   */
  override fun onResume() { super.onResume(); map.onResume() }
  override fun onPause() { map.onPause(); super.onPause() }
}
