/*
 * Runs the map screen on an osmdroid MapView: it draws parking markers, recorded routes and user
 * places, and lets the user create, edit, drag and delete places through dialogs. onCreate sets up
 * the map and its overlays, then in one coroutine draws everything with renderMarkersAndRoutes,
 * chooses a camera target from the intent extras, and only then runs any one-shot edit or create
 * action the intent carries. Reads are moved to Dispatchers.IO with withContext, and overlay
 * changes stay on the main thread. Place overlays are tracked per id in placeMarkers and
 * placeCircles, so a redraw replaces them instead of duplicating them. The place dialogs share one
 * ringtone picker launcher and one preview player held in activity fields, and a top-level
 * Douglas-Peucker routine thins route points before they are drawn.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.db.PlaceIcons
import com.pelrolin.cerca.db.RouteEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.abs

class MapActivity : AppCompatActivity() {

    internal lateinit var map: MapView
    /**
     * ParkingRepository.get(this) runs on first access, not at construction, so the activity
     * context exists by then.
     */
    internal val repo by lazy { ParkingRepository.get(this) }

    /**
     * Holds one marker per place id, and placeCircles below holds one zone polygon per id.
     * drawPlace and the edit and delete paths remove the old entry from both the map and these
     * maps before adding, so each place keeps at most one overlay pair.
     */
    internal val placeMarkers = LinkedHashMap<Long, Marker>()
    internal val placeCircles = LinkedHashMap<Long, Polygon>()

    /**
     * Single pending callback for the ringtone picker. bindSoundControls sets it just before
     * launching, and the result handler runs it at most once and then clears it, whether the pick
     * succeeded or was cancelled.
     */
    private var onSoundPicked: ((Uri) -> Unit)? = null
    /**
     * The ringtone currently being previewed, kept so that a new preview or onPause can stop it.
     */
    private var soundPreview: Ringtone? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. Registering from a click handler instead would throw.
     */
    private val soundPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // From Android 13 the typed getParcelableExtra overload is used; older versions
                // fall back to the untyped, deprecated one.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data?.getParcelableExtra(
                        RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                }
                // A null URI, such as when the picker returns no extra, leaves the current
                // selection untouched.
                if (uri != null) onSoundPicked?.invoke(uri)
            }
            onSoundPicked = null
        }

    /**
     * Route polylines currently on the map, kept apart from the other overlays so zoom changes can
     * rewidth them and a re-render can remove them.
     */
    private val routePolylines = mutableListOf<Polyline>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        map = findViewById(R.id.map)
        map.setMultiTouchControls(true)
        map.setBuiltInZoomControls(false)
        map.setTilesScaledToDpi(true)
        // Allow the map to load tiles over the network.
        map.setUseDataConnection(true)
        // Capa base actual; se recarga al cambiar de capa.
        map.setTileSource(MapLayerHelper.currentTileSource(this))

        // This is the starting view before the coroutine below picks a target. It stays in place
        // if no focus, parking or location is found.
        map.controller.setZoom(15.0)
        map.controller.setCenter(GeoPoint(40.4168, -3.7038))

        // Live location overlay
        val provider: IMyLocationProvider = GpsMyLocationProvider(this)
        // Draws the device position on the map; enableMyLocation starts the provider that feeds
        // it.
        val myLoc = MyLocationNewOverlay(provider, map)
        myLoc.enableMyLocation()
        map.overlays.add(myLoc)

        // Long-press to create a new place
        map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
            // Any long press opens the create dialog at the pressed point. Returning true consumes
            // the event even when the point is null, while single taps return false and are not
            // consumed here.
            override fun longPressHelper(p: GeoPoint?): Boolean {
                p?.let { showCreatePlaceDialog(it.latitude, it.longitude) }
                return true
            }
        }))

        // Selector de capa base
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            R.id.fab_layers
        ).setOnClickListener { anchor ->
            MapLayerHelper.showLayerMenu(this, anchor) {
                // Callback after a layer choice. The tile source is re-read rather than passed in,
                // so currentTileSource must already return the new choice when this runs.
                map.setTileSource(MapLayerHelper.currentTileSource(this))
            }
        }

        // Center on last parking
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            R.id.fab_center_last
        ).setOnClickListener { centerOnLatest() }

        // Create a place at the current location
        findViewById<com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton>(
            R.id.fab_place_here
        ).setOnClickListener { createPlaceHere() }

        // Al cambiar el zoom, recalcular el grosor de las rutas visibles.
        map.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent) = false
            // Computes one width from the new zoom level and applies it to every drawn route. The
            // redraw is skipped when there are no routes, and returning false leaves the event
            // unconsumed.
            override fun onZoom(event: ZoomEvent): Boolean {
                val w = routeStrokeForZoom(event.zoomLevel)
                routePolylines.forEach { it.outlinePaint.strokeWidth = w }
                if (routePolylines.isNotEmpty()) map.invalidate()
                return false
            }
        })

        // Accept focus params from other activities
        val focusLat = intent.getDoubleExtra(EXTRA_FOCUS_LAT, Double.NaN)
        // NaN and -1 act as "absent" markers. A point counts only when both coordinates are
        // present, and ids count only when they are greater than zero.
        val focusLng = intent.getDoubleExtra(EXTRA_FOCUS_LNG, Double.NaN)
        val focusRouteId = intent.getLongExtra(EXTRA_FOCUS_ROUTE_ID, -1L)
        val editPlaceId = intent.getLongExtra(EXTRA_EDIT_PLACE_ID, -1L)
        val createLat = intent.getDoubleExtra(EXTRA_CREATE_LAT, Double.NaN)
        val createLng = intent.getDoubleExtra(EXTRA_CREATE_LNG, Double.NaN)

        // Order inside this coroutine matters: overlays are drawn first, then the camera moves,
        // and only then may a dialog open, so any dialog appears over a populated map.
        lifecycleScope.launch {
            // Always render markers and routes first
            renderMarkersAndRoutes()

            // A route id takes priority over a focus point. With neither, the map goes to the
            // latest parking, then to the last known location, and otherwise stays at the starting
            // view.
            when {
                // A specific route or point was requested
                focusRouteId > 0 -> focusOnRoute(focusRouteId)
                !focusLat.isNaN() && !focusLng.isNaN() -> {
                    map.controller.setZoom(17.0)
                    map.controller.animateTo(GeoPoint(focusLat, focusLng))
                }
                else -> {
                    // Center on last parking if available, otherwise last known location
                    val latest = withContext(Dispatchers.IO) { loadLatestParking(this@MapActivity) }
                    if (latest != null) {
                        map.controller.setZoom(17.0)
                        map.controller.animateTo(GeoPoint(latest.lat, latest.lng))
                    } else {
                        // No parkings—center on last known location if permission granted
                        val here = fetchLastKnownLocation()
                        // here is null without fine location permission or without a cached fix;
                        // in that case the camera is left as it is.
                        if (here != null) {
                            map.controller.setZoom(16.0)
                            map.controller.animateTo(GeoPoint(here.first, here.second))
                        }
                    }
                }
            }

            // One-shot actions requested through the intent; their extras are removed once used.
            if (editPlaceId > 0) {
                // showEditPlaceDialog returns at once after launching its own coroutine, so the
                // extra is removed before the place has even been loaded.
                showEditPlaceDialog(editPlaceId)
                intent.removeExtra(EXTRA_EDIT_PLACE_ID)
            } else if (intent.getBooleanExtra(EXTRA_CREATE_HERE, false)) {
                // Removed before the location request starts, so the create-here action is
                // consumed even if that request later fails.
                intent.removeExtra(EXTRA_CREATE_HERE)
                createPlaceHere()
            } else if (!createLat.isNaN() && !createLng.isNaN()) {
                map.controller.setZoom(17.0)
                map.controller.animateTo(GeoPoint(createLat, createLng))
                // No accuracy is passed here, so the dialog shows no precision note for these
                // coordinates.
                showCreatePlaceDialog(createLat, createLng)
                intent.removeExtra(EXTRA_CREATE_LAT)
                intent.removeExtra(EXTRA_CREATE_LNG)
            }
        }
    }

    /**
     * Returns the cached fused location as (latitude, longitude). It returns null when fine
     * location permission is missing, no fix is cached, the task fails or a SecurityException is
     * thrown. It never requests a fresh fix.
     */
    private suspend fun fetchLastKnownLocation(): Pair<Double, Double>? {
        val fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (fine != PackageManager.PERMISSION_GRANTED) return null

        val client = LocationServices.getFusedLocationProviderClient(this)
        // Bridges the Play services Task callbacks into this suspend function. The listeners run
        // on the main thread, and success and failure are exclusive, so the continuation is
        // resumed once.
        return suspendCancellableCoroutine { cont ->
            try {
                client.lastLocation
                    .addOnSuccessListener { loc ->
                        cont.resume(loc?.let { it.latitude to it.longitude })
                    }
                    .addOnFailureListener { cont.resume(null) }
            } catch (_: SecurityException) {
                cont.resume(null)
            }
        }
    }

    /**
     * Draws the parking markers, route polylines and places, filtered by the
     * focus extras of the intent.
     */
    private suspend fun renderMarkersAndRoutes() {
        // The focus extras are read from the intent again here instead of being passed in, so they
        // must still be present when this runs; onCreate never removes them.
        val focusLat = intent.getDoubleExtra(EXTRA_FOCUS_LAT, Double.NaN)
        val focusLng = intent.getDoubleExtra(EXTRA_FOCUS_LNG, Double.NaN)
        val focusRouteId = intent.getLongExtra(EXTRA_FOCUS_ROUTE_ID, -1L)
        val hasFocusPoint = !focusLat.isNaN() && !focusLng.isNaN()
        val hasFocusRoute = focusRouteId > 0

        val allParkings = withContext(Dispatchers.IO) { repo.parkings().first() }
        val allRoutes: List<RouteEntity> = withContext(Dispatchers.IO) { loadAllRoutes(this@MapActivity) }

        // Chooses which parkings are drawn. With a focus point, only parkings within 1e-6 degrees
        // of it (about 0.1 m of latitude) are drawn. With a focused route, none are drawn.
        // Otherwise only the first parking the repository flow emits is drawn.
        val parkingsToShow = when {
            hasFocusPoint -> allParkings.filter {
                abs(it.lat - focusLat) < 1e-6 && abs(it.lng - focusLng) < 1e-6
            }
            hasFocusRoute -> emptyList()
            else -> allParkings.take(1)
        }

        // Routes follow the same choice: none around a focus point, only the matching id for a
        // focused route, and otherwise the first finished route (endMs set) of at least 30 m, in
        // the order loadAllRoutes returns them. When both a point and a route id are given, the
        // point is checked first here, so no route is drawn even though onCreate centers on the
        // route.
        val routesToShow = when {
            hasFocusPoint -> emptyList()
            hasFocusRoute -> allRoutes.filter { it.id == focusRouteId }
            else -> allRoutes
                .filter { it.endMs != null && it.distanceMeters >= 30 }
                .take(1)
        }

        // One drawable instance is shared by every parking marker drawn in this pass.
        val markerIcon = ContextCompat.getDrawable(this, R.drawable.ic_parking_marker)

        parkingsToShow.forEach { p ->
            val m = Marker(map).apply {
                position = GeoPoint(p.lat, p.lng)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                icon = markerIcon
                // showParkingActions matches this exact id format when it removes a deleted
                // parking from the map.
                id = "parking:${p.id}"
                title = p.address ?: "Aparcamiento"
                // Locale.getDefault() gives the coordinates the device's decimal separator, e.g.
                // 1,50000 in a locale that uses commas.
                snippet = "Toca para ver opciones · %.5f, %.5f".format(Locale.getDefault(), p.lat, p.lng)
                // A tap opens a dialog with the parking actions (navigate / delete).
                setOnMarkerClickListener { _, _ ->
                    showParkingActions(p.id, p.lat, p.lng, p.address)
                    // The listener replaces the marker's default tap handling, and returning true
                    // reports the tap as handled.
                    true
                }
            }
            map.overlays.add(m)
        }

        // Clear old route polylines
        routePolylines.forEach { map.overlays.remove(it) }
        // Old polylines leave both the map and the list, so a repeated render does not stack
        // routes.
        routePolylines.clear()

        // The width is computed once from the current zoom. Later zoom changes are handled by the
        // MapListener set in onCreate.
        val initialStroke = routeStrokeForZoom(map.zoomLevelDouble)
        routesToShow.forEach { r ->
            val pts = withContext(Dispatchers.IO) { loadRoutePoints(this@MapActivity, r) }
            // A single point cannot form a line, so routes with fewer than two points are skipped
            // entirely.
            if (pts.size >= 2) {
                val geoPoints = pts.map { GeoPoint(it.lat, it.lng) }
                // Simplificamos con Douglas-Peucker (tolerancia ~5 m): compacta
                // tramos casi rectos sin perder la forma real del recorrido.
                val smoothPts = simplifyDouglasPeucker(geoPoints, 5.0)
                val line = Polyline(map).apply {
                    setPoints(smoothPts)
                    outlinePaint.color = ContextCompat.getColor(this@MapActivity, R.color.route_color)
                    // Extremos y uniones redondeadas para que las curvas
                    // queden fluidas y sin codos marcados.
                    outlinePaint.strokeCap = android.graphics.Paint.Cap.ROUND
                    outlinePaint.strokeJoin = android.graphics.Paint.Join.ROUND
                    // Ancho según el zoom; se actualiza también al cambiar de zoom.
                    outlinePaint.strokeWidth = initialStroke
                }
                map.overlays.add(line)
                routePolylines.add(line)
            }
        }

        // Places (boundaries + movable markers).
        withContext(Dispatchers.IO) { loadPlaces(this@MapActivity) }.forEach { drawPlace(it) }

        // A single invalidate after all overlays are added triggers one redraw.
        map.invalidate()
    }

    /** Pinta (o repinta) un lugar: zona y marcador. */
    internal fun drawPlace(place: PlaceEntity) {
        // Removing any previous overlays for this id first lets the method serve both a first draw
        // and a redraw after an edit, with no duplicates left behind.
        placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
        placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }

        // Faded zone in the place's color.
        val circle = Polygon(map).apply {
            setPoints(Polygon.pointsAsCircle(GeoPoint(place.lat, place.lng), place.radiusM.toDouble()))
            // Keeps the RGB of the place color and forces the alpha to 0x33. For example,
            // 0xFFFF0000 becomes 0x33FF0000, which is red at about 20 % opacity (51/255). The
            // outline keeps the full color.
            fillPaint.color = (place.colorArgb and 0x00FFFFFF) or 0x33000000
            outlinePaint.color = place.colorArgb
            outlinePaint.strokeWidth = 3f
            // With no info window, tapping the zone only opens the edit dialog.
            infoWindow = null
            setOnClickListener { _, _, _ ->
                showEditPlaceDialog(place.id); true
            }
        }
        map.overlays.add(circle)
        placeCircles[place.id] = circle

        val m = Marker(map).apply {
            position = GeoPoint(place.lat, place.lng)
            // Centered on the place.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            val bmp = buildPlaceMarkerBitmap(place.icon, place.colorArgb)
            icon = android.graphics.drawable.BitmapDrawable(resources, bmp)
            title = place.name
            // While the marker is dragged, only the on-screen zone follows it; nothing is saved
            // until the drag ends.
            isDraggable = true
            infoWindow = null
            setOnMarkerClickListener { _, _ ->
                showEditPlaceDialog(place.id); true
            }
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDragStart(marker: Marker) {}
                override fun onMarkerDrag(marker: Marker) {
                    // The zone is looked up by id on every drag step because a redraw may have
                    // replaced the polygon. The radius used is the one captured when this marker
                    // was built.
                    val zone = placeCircles[place.id] ?: return
                    zone.setPoints(Polygon.pointsAsCircle(marker.position, place.radiusM.toDouble()))
                    map.invalidate()
                }

                override fun onMarkerDragEnd(marker: Marker) {
                    // The final position is read on the main thread before the launch, then handed
                    // to moveMarkedPlace together with the place as it was when drawn.
                    val newLat = marker.position.latitude
                    val newLng = marker.position.longitude
                    // Persist the new center.
                    lifecycleScope.launch {
                        moveMarkedPlace(this@MapActivity, newLat, newLng, place)
                    }
                }
            })
        }
        map.overlays.add(m)
        placeMarkers[place.id] = m
    }

    /** Dialog to edit existing place (name, radius, enter-notification). */
    private fun showEditPlaceDialog(placeId: Long) {
        // Everything runs in one coroutine because the place must be loaded first. An unknown id
        // ends silently, with no dialog.
        lifecycleScope.launch {
            val place = withContext(Dispatchers.IO) { loadPlace(this@MapActivity, placeId) }
                ?: return@launch

            val view = layoutInflater.inflate(R.layout.dialog_place, null)
            val name = view.findViewById<TextInputEditText>(R.id.input_name)
            val slider = view.findViewById<com.google.android.material.slider.Slider>(R.id.slider_radius)
            val label = view.findViewById<android.widget.TextView>(R.id.label_radius)
            val notifyEnter = view.findViewById<SwitchMaterial>(R.id.switch_notify)
            val ignorePark = view.findViewById<SwitchMaterial>(R.id.switch_ignore)
            val iconPreview = view.findViewById<ImageView>(R.id.icon_preview)
            val btnChangeIcon = view.findViewById<MaterialButton>(R.id.btn_change_icon)
            val soundName = view.findViewById<android.widget.TextView>(R.id.text_sound)
            val btnChangeSound = view.findViewById<MaterialButton>(R.id.btn_change_sound)
            val btnPreviewSound = view.findViewById<MaterialButton>(R.id.btn_preview_sound)

            name.setText(place.name)
            // The radius is clamped into 30..500 before it reaches the slider. For example, a
            // stored 20 m shows as 30 m and becomes 30 m if saved.
            slider.value = place.radiusM.toFloat().coerceIn(30f, 500f)
            label.text = "${slider.value.toInt()} m"
            slider.addOnChangeListener { _, v, _ -> label.text = "${v.toInt()} m" }
            notifyEnter.isChecked = place.notifyOnEnter
            ignorePark.isChecked = place.ignoreParking

            // One-element arrays act as mutable holders that the icon picker callback,
            // bindSoundControls and the save lambda all read and write. That way the choice made
            // in a sub-dialog is the one that gets saved.
            val selectedIcon = arrayOf<String?>(place.icon)
            val selectedSound = arrayOf<String?>(place.enterSoundUri)
            bindSoundControls(soundName, btnChangeSound, btnPreviewSound, selectedSound)
            run {
                val key = selectedIcon[0]
                // A null or unknown key falls back to the default pin image.
                val resId = PlaceIcons.drawableOf(key) ?: R.drawable.ic_place_default
                iconPreview.setImageResource(resId)
            }
            btnChangeIcon.setOnClickListener {
                showIconPickerDialog(selectedIcon[0]) { chosenKey ->
                    selectedIcon[0] = chosenKey
                    val resId = PlaceIcons.drawableOf(chosenKey) ?: R.drawable.ic_place_default
                    iconPreview.setImageResource(resId)
                }
            }

            // Save writes the fields, then rebuilds the overlays from a local copy built with the
            // same values, so the map updates without reloading the place.
            val save: () -> Unit = {
                lifecycleScope.launch {
                    // A blank name is passed as null and keeps the current name.
                    val newName = name.text?.toString()?.takeIf { it.isNotBlank() }
                    val r = slider.value.toInt()
                    // Called directly inside the main-thread coroutine, so the redraw below only
                    // happens after this call returns.
                    updatePlaceFields(
                        this@MapActivity,
                        place,
                        newName,
                        r,
                        notifyEnter.isChecked,
                        ignorePark.isChecked,
                        selectedIcon[0],
                        selectedSound[0]
                    )

                    // Drop stale objects and re-draw with fresh values.
                    placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
                    placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }
                    // This copy must mirror the arguments passed to updatePlaceFields above. A
                    // field changed in one and not the other would make the map disagree with the
                    // stored place until the next render.
                    val updated = place.copy(
                        name = newName ?: place.name,
                        radiusM = r.toFloat(),
                        notifyOnEnter = notifyEnter.isChecked,
                        ignoreParking = ignorePark.isChecked,
                        icon = selectedIcon[0],
                        enterSoundUri = selectedSound[0]
                    )
                    drawPlace(updated)

                    map.invalidate()
                    Toast.makeText(this@MapActivity, "Lugar actualizado", Toast.LENGTH_SHORT).show()
                }
            }

            // Delete asks for confirmation first, and overlays are removed only after
            // deletePlaceById returns.
            val delete: () -> Unit = {
                AlertDialog.Builder(this@MapActivity)
                    .setTitle("Borrar lugar")
                    .setMessage("¿Seguro que quieres borrar este lugar?")
                    .setPositiveButton("Borrar") { _, _ ->
                        lifecycleScope.launch {
                            deletePlaceById(this@MapActivity, place.id)
                            placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
                            placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }
                            map.invalidate()
                        }
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }

            // Both presentations receive the same inflated view and the same save and delete
            // lambdas, so the form behaves the same in either style.
            if (LookStore.isCalma(this@MapActivity)) {
                CalmaPlaceSheet.show(this@MapActivity, place.name, view, place.lat, place.lng, save, delete)
            } else {
                AlertDialog.Builder(this@MapActivity)
                    .setTitle("Editar lugar")
                    .setView(view)
                    .setPositiveButton("Guardar") { _, _ -> save() }
                    .setNegativeButton("Cancelar", null)
                    .setNeutralButton("Borrar") { _, _ -> delete() }
                    .show()
            }
        }
    }



    /**
     * Modal para ELEGIR ICONO (cada etiqueta con su icono):
     * busca en tiempo real por nombre y permite seleccionar uno,
     * marcando el actual y autoscrolleando a él.
     */
    private fun showIconPickerDialog(
        currentKey: String?,
        onPick: (String?) -> Unit
    ) {
        // Local row type. A null key stands for "no specific icon", and searchKey is the
        // lowercased text a query is matched against.
        data class Item(val key: String?, val label: String, val drawableRes: Int, val searchKey: String)

        // The capacity is the icon count plus the leading default row.
        val all = ArrayList<Item>(1 + PlaceIcons.all.size)
        all.add(Item(null, "Sin icono específico", R.drawable.ic_place_default, "sin icono default pin"))
        for (it in PlaceIcons.all) {
            all.add(
                Item(
                    it.key,
                    it.label,
                    it.drawableRes,
                    "${it.label} ${it.key} ${it.symbolName}".lowercase()
                )
            )
        }

        // filtered starts as a copy of all and is the list the adapter shows. Each search mutates
        // it in place, while all never changes.
        val filtered = ArrayList(all)

        val view = layoutInflater.inflate(R.layout.dialog_icon_picker, null)
        val etSearch = view.findViewById<TextInputEditText>(R.id.input_search)
        val list = view.findViewById<android.widget.ListView>(R.id.list_icons)
        val emptyHint = view.findViewById<android.widget.TextView>(R.id.empty_hint)

        // Simple row adapter: icon + label.
        val adapter = object : ArrayAdapter<Item>(this, R.layout.item_icon_row, filtered) {
            // Reuses convertView when one is given and otherwise inflates a new row. getItem is
            // non-null for any position the list asks for.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView
                    ?: this@MapActivity.layoutInflater.inflate(R.layout.item_icon_row, parent, false)
                val item = getItem(position)!!
                row.findViewById<ImageView>(R.id.image_icon).setImageResource(item.drawableRes)
                row.findViewById<TextView>(R.id.text_label).text = item.label
                return row
            }
        }
        list.adapter = adapter

        // Mark, highlight and scroll to the CURRENT icon.
        val currentIdx = filtered.indexOfFirst { it.key == currentKey }.coerceAtLeast(0)
        list.setItemChecked(currentIdx, true)
        // setSelection is posted so it runs after the ListView has laid out its rows.
        list.post { list.setSelection(currentIdx) }

        // Create the dialog first so the item listener can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Elige un icono")
            .setView(view)
            .setNegativeButton("Cancelar", null)
            .create()

        // Read the item at the clicked position of the filtered list.
        list.setOnItemClickListener { _, _, position, _ ->
            onPick(filtered[position].key)
            dialog.dismiss()
        }

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is lowercased and trimmed, then matched as a substring. For example, "
                // Ca" becomes "ca" and matches any row whose label, key or symbol name contains
                // it. An empty query restores every row.
                val q = s?.toString()?.lowercase()?.trim().orEmpty()
                filtered.clear()
                if (q.isEmpty()) filtered.addAll(all) else filtered.addAll(all.filter { it.searchKey.contains(q) })
                adapter.notifyDataSetChanged()
                // The hint shows only when a search leaves no rows.
                emptyHint.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
                list.setItemChecked(-1, true) // keep none selected while filtering
                list.smoothScrollToPosition(0)
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        dialog.show()
    }

    /**
     * Diálogo al pulsar un PIN de aparcamiento: abre la navegación andando
     * o en coche, o permite eliminar ese aparcamiento.
     */
    private fun showParkingActions(
        id: Long,
        lat: Double,
        lng: Double,
        address: String?,
    ) {
        // Falls back to a generic title when the parking has no address.
        val title = address ?: "Aparcamiento"
        val options = arrayOf(
            "Cómo llegar andando",
            "Cómo llegar en coche",
            "Eliminar aparcamiento",
        )
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(options) { _, which ->
                when (which) {
                    // Indices follow the options array: 0 is walking, 1 is driving and 2 is
                    // delete. The boolean passed to openNavigation is true only for walking.
                    0 -> Intents.openNavigation(this, lat, lng, true)
                    1 -> Intents.openNavigation(this, lat, lng, false)
                    2 -> lifecycleScope.launch {
                        deleteParking(this@MapActivity, id)
                        // filter builds a separate list first, so the removals do not change the
                        // overlay list while it is being walked. The id string must match the one
                        // set in renderMarkersAndRoutes.
                        map.overlays.filter { it is Marker && it.id == "parking:$id" }
                            .forEach { map.overlays.remove(it) }
                        map.invalidate()
                    }
                }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Creates a PLACE at the current GPS position asking for high accuracy
     * and centers the map BEFORE opening the modal. Never falls back to the
     * possibly stale lastLocation.
     */
    private fun createPlaceHere() {
        // Only fine location permission is accepted. Without it the user gets a toast and no
        // location is requested.
        val fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (fine != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Cerca necesita permiso de ubicación precisa", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "Obteniendo tu ubicación…", Toast.LENGTH_SHORT).show()
        val client = LocationServices.getFusedLocationProviderClient(this)
        try {
            // Requests a fresh high-accuracy fix. The callbacks run on the main thread, so the map
            // and the dialog can be touched directly.
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { location ->
                    if (location == null) {
                        // A null location means no fix was obtained, so the dialog is not opened.
                        Toast.makeText(this, "No hay ubicación. ¿Está el GPS activo?", Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }
                    // Center the map first so the position can be checked
                    // before saving.
                    map.controller.setZoom(18.0)
                    map.controller.animateTo(GeoPoint(location.latitude, location.longitude))

                    // Accuracy is forwarded only when the fix reports one, and only then does the
                    // dialog show a precision note.
                    showCreatePlaceDialog(
                        location.latitude,
                        location.longitude,
                        if (location.hasAccuracy()) location.accuracy else null,
                    )
                }
                .addOnFailureListener {
                    Toast.makeText(this, "No se pudo obtener tu ubicación", Toast.LENGTH_LONG).show()
                }
        } catch (_: SecurityException) {
            // A SecurityException from the request is handled the same way as a missing
            // permission.
            Toast.makeText(this, "Cerca necesita permiso de ubicación precisa", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the same form as the edit dialog but with no stored place. The fields start at the
     * layout's defaults, the icon and sound start unset, and a place is inserted only when the
     * user saves.
     */
    private fun showCreatePlaceDialog(lat: Double, lng: Double, accuracyM: Float? = null) {
        val view = layoutInflater.inflate(R.layout.dialog_place, null)
        val name = view.findViewById<TextInputEditText>(R.id.input_name)
        val slider = view.findViewById<com.google.android.material.slider.Slider>(R.id.slider_radius)
        val label = view.findViewById<android.widget.TextView>(R.id.label_radius)
        val notifyEnter = view.findViewById<SwitchMaterial>(R.id.switch_notify)
        val ignorePark = view.findViewById<SwitchMaterial>(R.id.switch_ignore)

        // Icon + sound pickers (same modal as Edit for consistency)
        val iconPreview = view.findViewById<ImageView>(R.id.icon_preview)
        val btnChangeIcon = view.findViewById<MaterialButton>(R.id.btn_change_icon)
        val soundName = view.findViewById<android.widget.TextView>(R.id.text_sound)
        val btnChangeSound = view.findViewById<MaterialButton>(R.id.btn_change_sound)
        val btnPreviewSound = view.findViewById<MaterialButton>(R.id.btn_preview_sound)

        slider.addOnChangeListener { _, v, _ -> label.text = "${v.toInt()} m" }
        // The label is set once by hand because the change listener only fires on later changes.
        label.text = "${slider.value.toInt()} m"

        val selectedIcon = arrayOf<String?>(null)
        val selectedSound = arrayOf<String?>(null)  // null => default tone
        bindSoundControls(soundName, btnChangeSound, btnPreviewSound, selectedSound)
        iconPreview.setImageResource(R.drawable.ic_place_default)
        btnChangeIcon.setOnClickListener {
            showIconPickerDialog(selectedIcon[0]) { chosenKey ->
                selectedIcon[0] = chosenKey
                val resId = PlaceIcons.drawableOf(chosenKey) ?: R.drawable.ic_place_default
                iconPreview.setImageResource(resId)
            }
        }

        val save: () -> Unit = {
            lifecycleScope.launch {
                val placeName = name.text?.toString()?.takeIf { it.isNotBlank() }
                val radius = slider.value.toInt()

                // The returned id is used to read the stored row back, so the drawn place matches
                // what was saved rather than the form values.
                val placeId = insertPlace(
                    this@MapActivity, lat, lng, placeName, radius,
                    notifyEnter.isChecked, ignorePark.isChecked,
                    selectedIcon[0], selectedSound[0]
                )

                val newPlace = withContext(Dispatchers.IO) { loadPlace(this@MapActivity, placeId) }
                // If the row cannot be read back, nothing is drawn, but the toast is still shown.
                newPlace?.let { drawPlace(it) }
                map.invalidate()

                Toast.makeText(this@MapActivity, "Lugar creado", Toast.LENGTH_SHORT).show()
            }
        }
        // In this style the precision note goes into a toast, since the sheet call takes no
        // message. The plain dialog shows the note as its message instead.
        if (LookStore.isCalma(this)) {
            if (accuracyM != null) {
                Toast.makeText(
                    this,
                    "Tu posición actual (±${accuracyM.toInt()} m). Si no cuadra, cancela y mantén pulsado en el mapa.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            CalmaPlaceSheet.show(this, "Nuevo lugar", view, lat, lng, save)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Nuevo lugar")
                .apply {
                    if (accuracyM != null) {
                        setMessage("Tu posición actual (precisión ±${accuracyM.toInt()} m). Si no cuadra, cancela y mantén pulsado en el mapa.")
                    }
                }
                .setView(view)
                .setPositiveButton("Guardar") { _, _ -> save() }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    /**
     * Uses the same fallback chain as the default case in onCreate, on every button press: latest
     * parking at zoom 17, else last known location at zoom 16, else no movement.
     */
    private fun centerOnLatest() {
        lifecycleScope.launch {
            val latest = withContext(Dispatchers.IO) { loadLatestParking(this@MapActivity) }
            if (latest != null) {
                map.controller.animateTo(GeoPoint(latest.lat, latest.lng))
                map.controller.setZoom(17.0)
            } else {
                val here = fetchLastKnownLocation()
                if (here != null) {
                    map.controller.animateTo(GeoPoint(here.first, here.second))
                    map.controller.setZoom(16.0)
                }
            }
        }
    }

    /** Centers the map on the midpoint of a specific route. */
    private suspend fun focusOnRoute(routeId: Long) {
        // Centers on the point at index size/2, not on the geometric midpoint: both 5 points and 4
        // points give index 2. An empty route leaves the camera unchanged.
        val pts = withContext(Dispatchers.IO) { loadRoutePointsById(this@MapActivity, routeId) }
        if (pts.isEmpty()) return
        val mid = pts[pts.size / 2]
        map.controller.animateTo(GeoPoint(mid.lat, mid.lng))
        map.controller.setZoom(16.0)
    }

    /** Stops any sound preview before pausing. */
    override fun onPause() {
        // The osmdroid MapView must be paused and resumed along with the activity; onResume below
        // makes the matching call.
        stopSoundPreview()
        map.onPause()
        super.onPause()
    }


    // ---------------- Selector de tono + previsualización (en los diálogos de lugar) ----------------

    /** Pinta el TextView con el nombre del tono actual y ajusta el botón de escuchar. */
    internal fun renderSoundLabel(
        label: android.widget.TextView,
        selected: Array<String?>,
        preview: MaterialButton
    ) {
        // A null selection means the default notification sound, and the preview button is enabled
        // only for a chosen custom sound.
        val txt = selected[0]?.let { soundDisplayName(it) } ?: "Sonido normal de notificación"
        label.text = txt
        preview.isEnabled = (selected[0] != null)
    }

    /** Conecta Elegir / Escuchar / (long-press Elegir = restaurar por defecto). */
    private fun bindSoundControls(
        label: android.widget.TextView,
        choose: com.google.android.material.button.MaterialButton,
        preview: com.google.android.material.button.MaterialButton,
        selected: Array<String?>
    ) {
        // Draws the initial state before any listener fires.
        renderSoundLabel(label, selected, preview)

        choose.setOnClickListener {
            // Overwrites any earlier pending callback, so only the latest picker launch updates
            // this dialog's selection.
            onSoundPicked = { uri ->
                selected[0] = uri.toString()
                renderSoundLabel(label, selected, preview)
            }
            // The current URI is passed so the picker can mark it. Silence is not offered, so the
            // picker never returns a silent choice.
            val current = selected[0]?.let(android.net.Uri::parse)
            val intent = android.content.Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_NOTIFICATION)
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, "Elige tono de notificación")
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
            }
            soundPickerLauncher.launch(intent)
        }

        preview.setOnClickListener {
            selected[0]?.let { playSoundPreview(it) }
        }

        // A long press resets the sound to the default. It returns true only when something was
        // cleared; otherwise the event is left unconsumed.
        choose.setOnLongClickListener {
            if (selected[0] != null) {
                selected[0] = null
                renderSoundLabel(label, selected, preview)
                Toast.makeText(this, "Restaurado el sonido normal", Toast.LENGTH_SHORT).show()
                true
            } else {
                false
            }
        }
    }

    /**
     * Falls back to a generic label when the ringtone cannot be resolved or the title lookup
     * throws.
     */
    private fun soundDisplayName(uriString: String): String {
        return try {
            val uri = Uri.parse(uriString)
            RingtoneManager.getRingtone(this, uri)?.getTitle(this) ?: "Sonido personalizado"
        } catch (_: Exception) {
            "Sonido personalizado"
        }
    }

    private fun playSoundPreview(uriString: String) {
        // The previous preview is stopped first, so at most one preview plays at a time.
        stopSoundPreview()
        try {
            val uri = Uri.parse(uriString)
            // Notification usage and sonification content type make the preview play as a
            // notification sound.
            soundPreview = RingtoneManager.getRingtone(this, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
            // A null ringtone means the URI could not be loaded, so nothing plays.
            if (soundPreview == null) {
                Toast.makeText(this, "No se pudo cargar ese tono", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo reproducir ese tono", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Errors from stop are ignored and the field is cleared regardless, so a failed player is not
     * kept.
     */
    private fun stopSoundPreview() {
        try {
            soundPreview?.stop()
        } catch (_: Exception) { }
        soundPreview = null
    }


    // ---------------- Helpers ----------------

    /** Grosor de línea de las rutas según el zoom, en px. */
    private fun routeStrokeForZoom(zoom: Double): Float =
        RouteStroke.forZoom(this, zoom)

    /** Bitmap del marcador de un lugar para su icono y color. */
    private fun buildPlaceMarkerBitmap(iconKey: String?, colorArgb: Int): Bitmap =
        PlaceMarkerRenderer.buildBitmap(this, iconKey, colorArgb)


    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    /**
     * These are the keys onCreate reads. A latitude/longitude pair counts only when both values
     * are present, and ids count only when they are greater than zero.
     */
    companion object {
        // Intent extras for focusing from other activities
        const val EXTRA_FOCUS_LAT = "focus_lat"
        const val EXTRA_FOCUS_LNG = "focus_lng"
        const val EXTRA_FOCUS_ROUTE_ID = "focus_route_id"
        /** Abre el mapa editando un lugar concreto (por id). */
        const val EXTRA_EDIT_PLACE_ID = "edit_place_id"
        /** Coordenadas para abrir el mapa centrado y LISTO para crear un lugar
         *  ahí mismo; se consumen al abrir el alta. */
        const val EXTRA_CREATE_LAT = "create_lat"
        const val EXTRA_CREATE_LNG = "create_lng"
        /** Abre el mapa y crea un lugar en tu ubicación actual. */
        const val EXTRA_CREATE_HERE = "create_here"
    }
}

/**
 * Douglas-Peucker tolerando una distancia perpendicular máxima en metros.
 * Trabaja sobre coordenadas proyectadas localmente (metros) para evitar que la
 * convergencia de meridianos distorsione la prueba de distancia.
 */
private fun simplifyDouglasPeucker(pts: List<GeoPoint>, toleranceM: Double): List<GeoPoint> {
    // With fewer than three points there is no interior point to drop, so the input list itself is
    // returned.
    if (pts.size < 3) return pts
    val originLat = pts[0].latitude
    val originLng = pts[0].longitude
    // Projects each point to metres east (x) and north (y) of the first point. A degree of
    // latitude is taken as 111320 m, and a degree of longitude is scaled by the cosine of the
    // first point's latitude.
    val mPerDegLat = 111_320.0
    val mPerDegLng = 111_320.0 * kotlin.math.cos(Math.toRadians(originLat))
    val xs = DoubleArray(pts.size); val ys = DoubleArray(pts.size)
    pts.forEachIndexed { i, p ->
        xs[i] = (p.longitude - originLng) * mPerDegLng
        ys[i] = (p.latitude  - originLat) * mPerDegLat
    }
    val keep = BooleanArray(pts.size)
    // The endpoints are always kept; dpRec only marks interior points.
    keep[0] = true; keep[pts.size - 1] = true
    // A squared tolerance lets comparisons skip square roots: 5 m gives 25 m².
    val tolSq = toleranceM * toleranceM

    dpRec(xs, ys, 0, pts.size - 1, tolSq, keep)
    // The result keeps the original GeoPoints in their original order and only drops unmarked
    // ones.
    return pts.filterIndexed { i, _ -> keep[i] }
}

/** Marca en keep el punto más alejado del segmento start-end si supera la tolerancia y recurre en ambas mitades. */
private fun dpRec(xs: DoubleArray, ys: DoubleArray, start: Int, end: Int, tolSq: Double, keep: BooleanArray) {
    // A span with no interior point (end - start < 2) has nothing to test.
    if (end - start < 2) return
    val ax = xs[start]; val ay = ys[start]
    val bx = xs[end];   val by = ys[end]
    val dx = bx - ax; val dy = by - ay
    val lenSq = dx * dx + dy * dy
    var maxDistSq = 0.0; var iMax = -1
    for (i in (start + 1) until end) {
        val px = xs[i]; val py = ys[i]
        // When both ends coincide (lenSq is 0), the distance to the start point is used instead of
        // a distance to a segment.
        val distSq = if (lenSq == 0.0) {
            (px - ax) * (px - ax) + (py - ay) * (py - ay)
        } else {
            // t is the point's projection onto the segment, clamped to 0..1, so the distance is
            // measured to the segment and not to the infinite line. For ends (0,0) and (10,0) and
            // point (5,3), t = 50/100 = 0.5, the nearest point is (5,0) and distSq is 9. That is
            // below 25 for a 5 m tolerance, so the point is dropped.
            val t = (((px - ax) * dx + (py - ay) * dy) / lenSq).coerceIn(0.0, 1.0)
            val cx = ax + t * dx; val cy = ay + t * dy
            (px - cx) * (px - cx) + (py - cy) * (py - cy)
        }
        if (distSq > maxDistSq) { maxDistSq = distSq; iMax = i }
    }
    // Only the farthest point beyond the tolerance is kept. Both halves are then refined
    // recursively, each sharing that point as an endpoint, so recursion depth grows with how many
    // points are kept.
    if (maxDistSq > tolSq && iMax != -1) {
        keep[iMax] = true
        dpRec(xs, ys, start, iMax, tolSq, keep); dpRec(xs, ys, iMax, end, tolSq, keep)
    }
}
