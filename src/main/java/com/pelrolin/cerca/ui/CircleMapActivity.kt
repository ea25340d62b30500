package com.pelrolin.cerca.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaApi.Activity
import com.pelrolin.cerca.family.CercaApi.CircleSummary
import com.pelrolin.cerca.family.CercaApi.MemberLocation
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.ShareLocationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Mapa del círculo activo.
 *
 * Muestra un solo círculo a la vez; el selector de círculo es un PopupMenu
 * anclado al toolbar.
 */
class CircleMapActivity : AppCompatActivity() {

    /**
     * Estado por cluster para animación: cuando llega un poll fresco,
     * el marker no salta a la nueva posición; se desliza desde la posición
     * actual hasta el nuevo target durante una fracción del periodo de
     * polling (ver `pollDelayMs`).
     */
    private data class ClusterAnim(
        var startLat: Double,
        var startLng: Double,
        var targetLat: Double,
        var targetLng: Double,
        var startMs: Long,
        var endMs: Long,
    )

    private var animLoopJob: Job? = null

    private lateinit var toolbar: MaterialToolbar
    private lateinit var map: MapView
    private lateinit var empty: TextView
    private lateinit var status: TextView

    private var circles: List<CircleSummary> = emptyList()
    private var selectedCircleId: String? = null
    private var selectedCircle: CircleSummary? = null
    private var pollJob: Job? = null
    private val markers = mutableMapOf<String, Marker>()
    private val anims = mutableMapOf<String, ClusterAnim>()

    /**
     * Cadencia actual de polling: rápida cuando hay alguien en movimiento,
     * 15 s con todos quietos. La duración de la animación se calcula
     * a partir de ella.
     */
    @Volatile private var pollDelayMs: Long = SLOW_POLL_MS

    /** Marker "Tú" con la ubicación del GPS del teléfono. Se quita en cuanto
     *  el backend devuelve mi propia ubicación como un miembro más. */
    private var meMarker: Marker? = null

    private var didInitialFit = false

    /** FAB de capas — ver MapLayerHelper. */
    private lateinit var fabLayers: FloatingActionButton

    /** Círculos y markers dibujados para los sitios guardados del
     *  usuario (ver `loadOwnPlaces`). Indexados por placeId para
     *  poder eliminarlos cuando se borra/mueve un sitio. */
    private val placeMarkers = mutableMapOf<Long, Marker>()
    private val placeCircles = mutableMapOf<Long, Polygon>()

    /** Ya centramos el mapa una vez en la ubicación del usuario. En la segunda
     *  llamada no re-centramos para no mover el mapa bajo el dedo. */
    private var hasCenteredOnMe = false

    /**
     * registerForActivityResult must be called before the activity is started; a field initializer
     * satisfies that.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Coarse location alone is enough to center the map.
        if (granted) centerOnMyLocation() else {
            status.text = "Activa el permiso de ubicaci\u00c3\u00b3n para centrar el mapa en ti."
            status.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_map)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_members -> { openMembers(); true }
                R.id.action_history -> {
                    // Finishing returns to the history screen instead of stacking this map under
                    // it.
                    startActivity(Intent(this, MainActivity::class.java).putExtra("show_history", true))
                    finish()
                    true
                }
                R.id.action_family -> {
                    startActivity(Intent(this, FamilyActivity::class.java))
                    true
                }
                R.id.action_maplibre_demo -> {
                    startActivity(Intent(this, MapLibreDemoActivity::class.java))
                    true
                }
                else -> false
            }
        }

        map = findViewById(R.id.map)
        map.setMultiTouchControls(true)
        // Sin botones +/– de osmdroid: el zoom va con gestos pinch y doble tap.
        map.setBuiltInZoomControls(false)
        // Escala las teselas a la densidad de pantalla.
        map.setTilesScaledToDpi(true)
        map.setUseDataConnection(true)
        map.setTileSource(MapLayerHelper.currentTileSource(this))
        // Zoom inicial de barrio.
        map.controller.setZoom(13.0)
        // Fallback hasta conocer la ubicación real: centro en Madrid. La
        // ubicación se centra encima por `centerOnMyLocation()` al entrar.
        map.controller.setCenter(GeoPoint(40.4168, -3.7038))

        empty = findViewById(R.id.empty)
        status = findViewById(R.id.status)

        fabLayers = findViewById(R.id.fab_layers)
        fabLayers.setOnClickListener { v ->
            MapLayerHelper.showLayerMenu(this, v) { recreate() }
        }

        // Centra el mapa en MI ubicación al abrir el mapa. Lo primero, para que
        // no se quede en el fallback de Madrid mientras llegan los markers de los
        // miembros. Pide permiso de ubicación si hace falta.
        centerOnMyLocation()

        loadCircles()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        // Recargamos los sitios guardados por si cambiaron en otra pantalla.
        loadOwnPlaces()
        // onPause() cancels polling, so it restarts here. Before the circles load the id is null,
        // and selectCircle() starts the first loop.
        selectedCircleId?.let { startPolling(it) }
    }

    /**
     * Lee los sitios propios de la BD local y los dibuja en el mapa:
     * un círculo transparente con el radio configurado + icono al centro.
     * Tocar el icono muestra el nombre.
     */
    private fun loadOwnPlaces() {
        lifecycleScope.launch {
            val places = withContext(Dispatchers.IO) { queryOwnPlaces(this@CircleMapActivity) }
            // Limpia los que ya no existen.
            val ids = places.map { it.id }.toSet()
            (placeMarkers.keys - ids).forEach { id ->
                placeMarkers.remove(id)?.let { map.overlays.remove(it) }
                placeCircles.remove(id)?.let { map.overlays.remove(it) }
            }
            places.forEach { p -> drawOwnPlace(p) }
            map.invalidate()
        }
    }

    private fun drawOwnPlace(place: PlaceEntity) {
        // Círculo con el radio configurado del sitio.
        placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
        placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }

        val circle = Polygon(map).apply {
            points = Polygon.pointsAsCircle(GeoPoint(place.lat, place.lng), place.radiusM)
            // Keeps the place's RGB and replaces its alpha with 0x33 (about 20 % opacity). The
            // outline below keeps the full color.
            fillPaint.color = (place.colorArgb and 0x00FFFFFF) or 0x33000000
            outlinePaint.color = place.colorArgb
            outlinePaint.strokeWidth = 3f
            // Sin infoWindow en el círculo: sólo el marker central
            // muestra el nombre cuando se toca.
            infoWindow = null
        }
        // Al fondo de la lista de overlays, bajo los markers de los miembros.
        map.overlays.add(0, circle)
        placeCircles[place.id] = circle

        // Marker central con el icono del sitio.
        val marker = Marker(map).apply {
            position = GeoPoint(place.lat, place.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            val bmp = PlaceMarkerRenderer.buildBitmap(
                this@CircleMapActivity, place.icon, place.colorArgb,
            )
            icon = BitmapDrawable(resources, bmp)
            title = place.name
            // Sin info window: al tocar se muestra un toast con el nombre.
            infoWindow = null
            setOnMarkerClickListener { _, _ ->
                Toast.makeText(this@CircleMapActivity, place.name, Toast.LENGTH_SHORT).show()
                true
            }
        }
        map.overlays.add(0, marker)
        placeMarkers[place.id] = marker
    }

    override fun onPause() {
        // Polling and animation stop while paused and restart in onResume().
        pollJob?.cancel()
        pollJob = null
        stopAnimLoop()
        map.onPause()
        super.onPause()
    }

    private fun loadCircles() {
        val identity = CercaIdentityStore.identity.value
        // Without a registered identity there is no token to call the API with.
        if (identity == null || !identity.registered) {
            showEmpty("Regístrate en Familia para ver a tu círculo.")
            return
        }
        val api = CercaApi(token = identity.token)
        lifecycleScope.launch {
            try {
                val list = api.listMyCircles()
                withContext(Dispatchers.Main) {
                    circles = list
                    if (list.isEmpty()) {
                        showEmpty("Aún no estás en ningún círculo. Crea uno con el botón rojo (Familia).")
                        return@withContext
                    }
                    // Selección por defecto: el círculo recordado del último uso
                    // si todavía existe; si no, el primero.
                    val saved = ActiveCircleStore.get(this@CircleMapActivity)
                    // list is non-empty here, so list[0] is always valid.
                    val pick = list.firstOrNull { it.circleId == saved } ?: list[0]
                    selectCircle(pick.circleId, pick.name)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showEmpty("No se pudieron cargar tus círculos.")
                }
            }
        }
    }

    private fun showCirclePicker(list: List<CircleSummary>) {
        // PopupMenu anclado al toolbar — flota justo debajo del título.
        val popup = PopupMenu(this, toolbar)
        list.forEachIndexed { i, c ->
            val isActive = c.circleId == selectedCircleId
            // Marca ✓ el círculo activo; el resto lleva espacios para alinear.
            val prefix = if (isActive) "  ✓  " else "     "
            // The item id is the list index, which the click listener uses to find the circle.
            popup.menu.add(0, i, i, prefix + c.name)
        }
        popup.setOnMenuItemClickListener { mi ->
            val pick = list[mi.itemId]
            selectCircle(pick.circleId, pick.name)
            true
        }
        popup.show()
    }

    private fun selectCircle(circleId: String, name: String) {
        // Reselecting the current circle must not clear markers or restart polling.
        if (selectedCircleId == circleId) return
        selectedCircleId = circleId
        selectedCircle = circles.firstOrNull { it.circleId == circleId }
        // Activar compartir ubicación por defecto para usuarios que ya tienen
        // círculo.
        migrateLocationSharingForExistingCircle()
        // Persistimos la elección: el próximo arranque abre directamente en
        // este círculo.
        ActiveCircleStore.set(this, circleId)
        toolbar.title = name
        toolbar.subtitle = if (circles.size >= 2) "Toca para cambiar de círculo" else "Círculo activo"
        // Limpia markers del círculo anterior (si hubo).
        markers.values.forEach { map.overlays.remove(it) }
        markers.clear()
        anims.clear()
        stopAnimLoop()
        // The new circle gets its own one-time fit to its members.
        didInitialFit = false
        pollJob?.cancel()
        startPolling(circleId)
    }

    private fun openMembers() {
        val circle = selectedCircle ?: run {
            Toast.makeText(this, "Elige un círculo primero", Toast.LENGTH_SHORT).show()
            return
        }
        val i = Intent(this, MembersActivity::class.java).apply {
            putExtra("circle_id", circle.circleId)
            putExtra("circle_name", circle.name)
            putExtra("circle_role", circle.role)
            putExtra("circle_join_code", circle.joinCode)
        }
        startActivity(i)
    }

    private fun startPolling(circleId: String) {
        // Only one polling loop may exist. onResume() and selectCircle() both call this.
        pollJob?.cancel()
        // With no identity there is no token, so nothing is polled.
        val identity = CercaIdentityStore.identity.value ?: return
        val api = CercaApi(token = identity.token)
        pollJob = lifecycleScope.launch {
            while (true) {
                try {
                    val members = api.fetchCircleLocations(circleId)
                    // lifecycleScope runs on the main thread, so render() may touch views and
                    // overlays directly.
                    render(members)
                } catch (e: Exception) {
                    showEmpty("No se pudieron cargar ubicaciones.")
                }
                // pollDelayMs is read on every pass, so a cadence change made in render() applies
                // to the very next wait.
                delay(pollDelayMs)
            }
        }
    }

    private fun render(members: List<MemberLocation>) {
        if (members.isEmpty()) {
            // Círculo vacío: nadie comparte aún. Recordamos explícitamente
            // qué hay que activar para aparecer en el mapa.
            showEmpty("Nadie del círculo comparte su ubicación aún.\n" +
                "Actívalo en el menú → «Compartir mi ubicación» para aparecer aquí.")
            return
        }
        empty.visibility = View.GONE
        status.visibility = View.GONE

        val myDeviceId = CercaIdentityStore.identity.value?.deviceId

        // Si el backend ya devuelve mi propia ubicación, sobra el marker
        // local del GPS.
        if (members.any { it.deviceId == myDeviceId }) {
            meMarker?.let { map.overlays.remove(it) }
            meMarker = null
        }

        // Cadencia adaptativa: si hay cualquier miembro en movimiento,
        // pollamos cada 5 s; si todos están quietos, 15 s.
        val anyMoving = members.any { it.isMoving }
        // This must be set before animDur is computed below, which derives from it.
        pollDelayMs = if (anyMoving) FAST_POLL_MS else SLOW_POLL_MS

        // Amontona en un cluster los miembros que caen en la misma celda.
        val clusters = groupIntoClusters(members)

        val seen = mutableSetOf<String>()
        val now = System.currentTimeMillis()
        // Deslizamos el marker hasta el nuevo target durante el 90 % del
        // periodo de polling, con un máximo de 5 s.
        val animDur = minOf((pollDelayMs * 9) / 10, 5_000L)

        clusters.forEach { cluster ->
            val key = clusterKey(cluster)
            seen += key

            // Centro (lat, lng) del cluster = promedio. Para N=1 es la propia.
            val targetLat = cluster.map { it.lat }.average()
            val targetLng = cluster.map { it.lng }.average()

            // Si ya había animación, la nueva parte de la posición
            // interpolada actual para que la transición no dé un tirón.
            val prev = anims[key]
            val nowMs = now
            if (prev != null) {
                // Start from where the marker is drawn right now, not from the old target, so a
                // poll arriving mid-slide continues smoothly instead of jumping.
                val (curLat, curLng) = interpolate(prev, nowMs)
                anims[key] = ClusterAnim(
                    startLat = curLat, startLng = curLng,
                    targetLat = targetLat, targetLng = targetLng,
                    startMs = nowMs, endMs = nowMs + animDur,
                )
            } else {
                // When start equals end, interpolate() returns the target directly, so a newly
                // seen cluster appears in place without a slide.
                anims[key] = ClusterAnim(
                    startLat = targetLat, startLng = targetLng,
                    targetLat = targetLat, targetLng = targetLng,
                    startMs = nowMs, endMs = nowMs,  // sin animación la primera vez
                )
            }

            // The first member after the deviceId sort supplies the single-member title and
            // snippet.
            val i = cluster[0]
            // A marker is added to the overlays only when first created; later polls just update
            // it.
            val marker = markers.getOrPut(key) {
                Marker(map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    map.overlays.add(this)
                }
            }
            // Icono con la inicial (single) o pelotilla agregada (cluster).
            marker.icon = BitmapDrawable(resources, clusterBitmap(cluster, myDeviceId))

            if (cluster.size == 1) {
                marker.title = i.displayName
                marker.snippet = memberSnippet(i, myDeviceId)
                marker.setOnMarkerClickListener { m, _ ->
                    m.showInfoWindow()
                    true
                }
            } else {
                marker.title = cluster.joinToString(" · ") { it.displayName }
                marker.snippet = "${cluster.size} miembros aquí — toca para ver detalle"
                marker.setOnMarkerClickListener { _, _ ->
                    showClusterDialog(cluster, myDeviceId)
                    true
                }
            }
        }

        // Quita markers de clusters que han desaparecido (alguien se fue del
        // grupo o paró de compartir).
        val removed = markers.keys - seen
        removed.forEach {
            markers.remove(it)?.let { m -> map.overlays.remove(m) }
            anims.remove(it)
        }

        // Encuadra a los miembros la primera vez que aparecen. Después, el
        // usuario controla el mapa.
        if (!didInitialFit && members.size >= 1) {
            fitToMembers(members)
            didInitialFit = true
        }

        // Pinta el frame inicial. Si todos los clusters tienen anim vacía
        // (start==end), se quedan en su target — primer poll, sin animación.
        renderFrame(now)
        // Si hay algún cluster animándose, arrancamos el loop (~25 fps).
        if (anims.values.any { it.endMs > it.startMs }) startAnimLoop()
    }

    /** Interpolación lineal clamped a [0,1]. */
    private fun interpolate(a: ClusterAnim, nowMs: Long): Pair<Double, Double> {
        // This guard also avoids dividing by zero for the no-animation case where endMs ==
        // startMs.
        if (a.endMs <= a.startMs) return a.targetLat to a.targetLng
        // Clamping holds the marker at the target once endMs has passed. Example: start 1000, end
        // 5500, now 3250 gives t = 0.5, halfway.
        val t = ((nowMs - a.startMs).toDouble() / (a.endMs - a.startMs).toDouble()).coerceIn(0.0, 1.0)
        return (a.startLat + (a.targetLat - a.startLat) * t) to (a.startLng + (a.targetLng - a.startLng) * t)
    }

    /** Pinta el frame en tiempo `nowMs` para todos los clusters. */
    private fun renderFrame(nowMs: Long) {
        var anyPending = false
        // Animations whose marker is gone are skipped rather than recreated.
        anims.forEach { (key, anim) ->
            val m = markers[key] ?: return@forEach
            val (lat, lng) = interpolate(anim, nowMs)
            m.position = GeoPoint(lat, lng)
            if (nowMs < anim.endMs) anyPending = true
        }
        map.invalidate()
        // Once every animation has reached endMs, the frame loop stops itself until the next poll
        // starts it again.
        if (!anyPending) stopAnimLoop()
    }

    private fun startAnimLoop() {
        // Keeps a single frame loop when several polls arrive while one is running.
        if (animLoopJob?.isActive == true) return
        animLoopJob = lifecycleScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                renderFrame(now)
                // The check uses the same `now` just drawn, so the final frame at the target is
                // always painted before the loop exits.
                if (anims.values.all { now >= it.endMs }) break
                delay(FRAME_INTERVAL_MS)
            }
        }
    }

    private fun stopAnimLoop() {
        animLoopJob?.cancel()
        animLoopJob = null
    }

    /** Centra el mapa en la ubicación actual del usuario al entrar al mapa,
     *  pidiendo permiso de localización si hace falta. Usa la última ubicación
     *  conocida o, si no la hay, pide una fresca. */
    private fun centerOnMyLocation() {
        // The map is centered on the device once per activity instance. Later calls, such as after
        // a permission grant, do nothing.
        if (hasCenteredOnMe) return
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // The permission callback calls this method again if either permission is granted.
        if (!fine && !coarse) {
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
            return
        }
        status.text = "Buscando tu ubicaci\u00c3\u00b3n\u00e2\u20ac\u00a6"
        status.visibility = View.VISIBLE
        val client = LocationServices.getFusedLocationProviderClient(this)
        // Guards against the permission being revoked between the check above and the call.
        try {
            client.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) showDeviceLocation(loc.latitude, loc.longitude)
                    else requestCurrentDeviceLocation(client)
                }
                .addOnFailureListener { requestCurrentDeviceLocation(client) }
        } catch (_: SecurityException) {
            status.text = "No se pudo leer tu ubicaci\u00c3\u00b3n."
        }
    }

    /** Sin última conocida (móvil recién encendido): pide una ubicación fresca. */
    private fun requestCurrentDeviceLocation(client: FusedLocationProviderClient) {
        try {
            client.getCurrentLocation(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                CancellationTokenSource().token,
            )
                .addOnSuccessListener { loc ->
                    if (loc != null) showDeviceLocation(loc.latitude, loc.longitude)
                    else {
                        status.text = "A\u00c3\u00ban no hay ubicaci\u00c3\u00b3n disponible. Comprueba que el GPS est\u00c3\u00a9 activo."
                        status.visibility = View.VISIBLE
                    }
                }
                .addOnFailureListener {
                    status.text = "No se pudo obtener tu ubicaci\u00c3\u00b3n."
                    status.visibility = View.VISIBLE
                }
        } catch (_: SecurityException) {
            status.text = "No se pudo leer tu ubicaci\u00c3\u00b3n."
            status.visibility = View.VISIBLE
        }
    }

    /** Centra una sola vez —la primera coordenada útil— y limpia el aviso. Si ya
     *  se centró, no vuelve a mover el mapa (no pelea con gestos del usuario). */
    private fun showDeviceLocation(lat: Double, lng: Double) {
        if (hasCenteredOnMe) return
        hasCenteredOnMe = true
        map.controller.setZoom(16.0)
        map.controller.animateTo(GeoPoint(lat, lng))
        val pt = GeoPoint(lat, lng)
        // Reuses the existing marker if there is one. The bottom anchor puts the marker's bottom
        // edge on the point.
        val m = meMarker ?: Marker(map).apply {
            title = "T\u00c3\u00ba"
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            map.overlays.add(this)
            meMarker = this
        }
        m.position = pt
        map.invalidate()
        // Hides the status only while it still shows the searching message, so an error text set
        // elsewhere stays visible.
        if (status.text?.toString()?.startsWith("Buscando") == true) status.visibility = View.GONE
    }

    /** Un usuario que YA tiene círculo pero nunca activó "compartir ubicación"
     *  es invisible para los demás. Le activamos la casilla por defecto UNA vez
     *  (y se lo decimos), salvo que ya la tenga encendida. */
    private fun migrateLocationSharingForExistingCircle() {
        val prefs = getSharedPreferences("cerca_settings", MODE_PRIVATE)
        // The flag is written before checking the current setting. Sharing is forced on at most
        // once, and a later manual opt-out is never overridden.
        if (prefs.getBoolean("share_migration_v08_done", false)) return
        prefs.edit().putBoolean("share_migration_v08_done", true).apply()
        if (!ShareLocationStore.isEnabled(this)) {
            ShareLocationStore.setEnabled(this, true)
            Toast.makeText(
                this,
                "Compartes tu ubicaci\u00c3\u00b3n con el c\u00c3\u00adrculo. Puedes cambiarlo en Ajustes del c\u00c3\u00adrculo.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // ── helpers de cluster ──────────────────────────────────────────────

    /** Snippet del InfoWindow del pin: quién es, qué hace (modo de transporte
     *  y velocidad, o desde cuándo está parado) y batería si la hay. */
    private fun memberSnippet(member: MemberLocation, myDeviceId: String?): String {
        val sb = StringBuilder()
        sb.append(if (member.deviceId == myDeviceId) "Tú" else "Miembro")
        sb.append(" · ")
        if (member.isMoving) {
            sb.append(
                when (member.activity) {
                    Activity.Vehicle -> "en coche"
                    Activity.Walking -> "andando"
                    Activity.Train   -> "en tren"
                    else             -> "en movimiento"
                }
            )
            val v = member.speedMs
            // m/s × 3.6 = km/h, truncated: 12.5 m/s gives 45 km/h. Speeds up to 0.3 m/s (about 1
            // km/h) are not shown.
            if (v != null && v > 0.3f) sb.append(" · ${(v * 3.6f).toInt()} km/h")
        } else if (member.stationarySeconds != null) {
            // Checked non-null by the branch condition.
            sb.append("aquí desde hace ${prettyAge(member.stationarySeconds!!)}")
        } else {
            // Parado sin stationarySeconds: cae a la antigüedad de la ubicación.
            sb.append(prettyAge(member.ageSeconds))
        }
        if (member.batteryPct != null) {
            sb.append(" · 🔋 ${member.batteryPct}%")
        }
        return sb.toString()
    }

    /** Diálogo con la lista de miembros amontonados → al tocar uno,
     *  centra el mapa en su punto exacto. */
    private fun showClusterDialog(cluster: List<MemberLocation>, myDeviceId: String?) {
        val items = cluster.map { m ->
            val tag = if (m.deviceId == myDeviceId) "${m.displayName} (tú)" else m.displayName
            "$tag\n${memberSnippet(m, myDeviceId)}"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("${cluster.size} aquí")
            .setItems(items) { _, idx ->
                val m = cluster[idx]
                map.controller.animateTo(GeoPoint(m.lat, m.lng))
                Toast.makeText(this, m.displayName, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun fitToMembers(members: List<MemberLocation>) {
        val lats = members.map { it.lat }
        val lngs = members.map { it.lng }
        // A single point gives a zero-size box, so a fixed zoom is used instead.
        if (members.size == 1) {
            map.controller.setZoom(15.0)
            map.controller.animateTo(GeoPoint(lats[0], lngs[0]))
            return
        }
        // Buffer 1.4× para que ningún marker quede pegado al borde del
        // viewport tras zoomToBoundingBox.
        val north = lats.max()
        val south = lats.min()
        val east = lngs.max()
        val west = lngs.min()
        // osmdroid's BoundingBox constructor takes north, east, south, west in that order.
        val buffered = BoundingBox(north, east, south, west)
            .increaseByScale(1.4f)
        // Diferimos al post del MapView para que MapView.getHeight()/Width()
        // estén disponibles (en el primer layout suelen ser 0 y zoomToBoundingBox
        // se niega a encuadrar).
        map.post { map.zoomToBoundingBox(buffered, true) }
    }

    private fun showEmpty(msg: String) {
        empty.text = msg
        empty.visibility = View.VISIBLE
    }

    /**
     * Icono del marker de un miembro:
     *
     *  - Círculo con la letra inicial sobre el color asignado al miembro.
     *  - Para `me` (tú): aro exterior ámbar más grueso.
     *  - Si va en vehículo, en movimiento y con [bearing], una flecha blanca
     *    apuntando hacia [bearing] grados.
     *  - Si tiene una [activity] distinta de [Activity.Still], un badge de
     *    actividad en la esquina inferior-derecha.
     */
    private fun initialBitmap(
        name: String,
        colorArgb: Int,
        isMe: Boolean,
        activity: Activity? = null,
        isMoving: Boolean = false,
        bearing: Float? = null,
    ): Bitmap {
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics
        ).toInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = sizePx / 2f
        val cy = sizePx / 2f

        // 1) Halo (yo) + círculo base con el color del miembro.
        paint.color = if (isMe) Color.parseColor("#FFC107") else Color.WHITE
        canvas.drawCircle(cx, cy, cx, paint)
        paint.color = colorArgb
        // The ring is 5 px for me and 3 px for others, in pixels, not dp.
        canvas.drawCircle(cx, cy, cx - if (isMe) 5f else 3f, paint)

        // 2) Flecha de rumbo, antes de la inicial. Sólo para Vehicle
        //    en movimiento con bearing.
        if (activity == Activity.Vehicle && bearing != null && isMoving) {
            drawBearingArrow(canvas, sizePx.toFloat(), bearing)
        }

        // 3) Inicial en blanco centrada.
        paint.color = Color.WHITE
        paint.textSize = sizePx * 0.50f
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        // A blank or empty name draws "?".
        val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val metrics = paint.fontMetrics
        // This centers the glyph vertically. With ascent -40 and descent 10, the baseline is cy +
        // 15.
        val baseline = cy - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(letter, cx, baseline, paint)

        // 4) Badge de actividad.
        if (activity != null && activity != Activity.Still) {
            drawActivityBadge(canvas, sizePx.toFloat(), activity, isMoving)
        }
        return bmp
    }

    /**
     * Dibuja una flecha dentro del círculo del avatar, apuntando hacia
     * [bearingDeg] (0 = Norte, 90 = Este, 180 = Sur, 270 = Oeste).
     *
     * Geometría: triángulo isósceles en la dirección del bearing, con la
     * punta a 6 px del borde del círculo. Relleno blanco para que funcione
     * sobre cualquier color del miembro.
     */
    private fun drawBearingArrow(canvas: Canvas, avatarPx: Float, bearingDeg: Float) {
        val cx = avatarPx / 2f
        val cy = avatarPx / 2f
        val rTip = avatarPx / 2f - 6f  // punta a 6 px del borde
        // 0° = N (up), 90° = E (right). android coords: x to the right, y DOWN.
        // Para que el chevron apunte a N cuando bearing=0, rotamos -90°.
        val rad = Math.toRadians((bearingDeg - 90.0)).toFloat()
        val cosR = kotlin.math.cos(rad)
        val sinR = kotlin.math.sin(rad)
        val tipX = cx + rTip * cosR
        val tipY = cy + rTip * sinR
        // Base: 7 px hacia detrás, con 8 px de ancho perpendicular.
        val rBase = rTip - 7f
        // This is the direction across the arrow, used to spread the two base corners 4 px each
        // side.
        val perp = rad + (Math.PI / 2.0).toFloat()
        val halfBase = 4f
        val baseCx = cx + rBase * cosR
        val baseCy = cy + rBase * sinR
        val lx = baseCx + halfBase * kotlin.math.cos(perp)
        val ly = baseCy + halfBase * kotlin.math.sin(perp)
        val rx = baseCx - halfBase * kotlin.math.cos(perp)
        val ry = baseCy - halfBase * kotlin.math.sin(perp)

        val arrowPath = Path().apply {
            moveTo(tipX, tipY); lineTo(lx, ly); lineTo(rx, ry); close()
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawPath(arrowPath, p)
    }

    /**
     * Dibuja un badge de modo de transporte en la esquina inferior-derecha
     * del marker (45°). Vehicle y Walking se pintan como emoji sobre Canvas;
     * Train con el drawable `ic_place_train`.
     *
     * Geometría: badge circular ~42 % del diámetro del avatar, con aro
     * blanco. Fondo verde si está en movimiento, gris azulado si no.
     */
    private fun drawActivityBadge(
        canvas: Canvas,
        avatarPx: Float,
        activity: Activity,
        isMoving: Boolean,
    ) {
        val badgePx = avatarPx * 0.42f
        val br = badgePx / 2f
        // Esquina a 45°, un poco hacia fuera para que el aro blanco se vea.
        val outerR = avatarPx / 2f - 3f
        // cos and sin of π/4 are about 0.707, placing the badge center on the lower-right
        // diagonal. Pulling it in by 0.4·br keeps the badge partly over the avatar.
        val bcx = avatarPx / 2f + (outerR - br * 0.4f) * kotlin.math.cos(Math.PI / 4.0).toFloat()
        val bcy = avatarPx / 2f + (outerR - br * 0.4f) * kotlin.math.sin(Math.PI / 4.0).toFloat()
        val ink = Color.WHITE
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        val fillArgb = if (isMoving) "#43A047" else "#78909C"
        p.color = Color.WHITE
        canvas.drawCircle(bcx, bcy, br, p)
        p.color = Color.parseColor(fillArgb)
        canvas.drawCircle(bcx, bcy, br - 1.5f, p)

        val emoji: String = when (activity) {
            Activity.Vehicle -> "🚗"
            // Tren como drawable teñido de blanco.
            Activity.Train -> {
                val d = ContextCompat.getDrawable(this, R.drawable.ic_place_train)
                // mutate() keeps the white tint from changing other users of the same drawable
                // resource.
                d?.mutate()?.let { tint ->
                    tint.setTint(ink)
                    val r = badgePx * 0.32f
                    tint.setBounds(
                        (bcx - r).toInt(), (bcy - r).toInt(),
                        (bcx + r).toInt(), (bcy + r).toInt(),
                    )
                    tint.draw(canvas)
                }
                // Returns early because the train is already drawn as a drawable, not as text.
                return
            }
            Activity.Walking -> "🚶"
            // Still gets no badge.
            Activity.Still -> return
        }
        p.color = ink
        p.textSize = badgePx * 0.70f
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = false
        val fm = p.fontMetrics
        val baseline = bcy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(emoji, bcx, baseline, p)
    }

    /** Color determinista por deviceId, elegido de una paleta fija. */
    private fun colorFor(deviceId: String): Int {
        val palette = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(),
            0xFF8E24AA.toInt(), 0xFFFB8C00.toInt(), 0xFF00897B.toInt(),
            0xFF5E35B1.toInt(), 0xFFD81B60.toInt(),
        )
        // Clearing the sign bit keeps the index in 0..7 even when hashCode() is negative. Kotlin's
        // % of a negative value is negative and would index out of bounds.
        val idx = (deviceId.hashCode() and 0x7fffffff) % palette.size
        return palette[idx]
    }

    /**
     * Integer division truncates: 4 000 s shows as 1 h, and 119 s as 1 min.
     */
    private fun prettyAge(sec: Int): String = when {
        sec < 60 -> "hace un momento"
        sec < 3600 -> "hace ${sec / 60} min"
        sec < 86400 -> "hace ${sec / 3600} h"
        else -> "hace ${sec / 86400} d"
    }

    // ── agregación por celda ─────────────────────────────────────────────

    /**
     * Agrupa miembros por celda de tamaño fijo para que los que están en el
     * mismo sitio compartan un único marker.
     */
    private fun groupIntoClusters(members: List<MemberLocation>): List<List<MemberLocation>> {
        // Celda en grados lat/lon (~11 m).
        val bucketDeg = 0.0001

        fun cellOf(m: MemberLocation): Pair<Long, Long> {
            // floor, not truncation, so negative coordinates get their own cells. For -0.00005 /
            // 0.0001 = -0.5, floor gives -1; truncating would give 0 and merge it with the cell of
            // +0.00005.
            val cx = kotlin.math.floor(m.lat / bucketDeg).toLong()
            val cy = kotlin.math.floor(m.lng / bucketDeg).toLong()
            return cx to cy
        }

        // Orden estable dentro de cada cluster para que su clave no cambie
        // entre polls.
        return members.groupBy(::cellOf)
            .values
            .map { list -> list.sortedBy { it.deviceId } }
    }

    /** Clave estable de un cluster (para reutilizar el marker entre polls). */
    private fun clusterKey(cluster: List<MemberLocation>): String =
        cluster.joinToString("|") { it.deviceId + ":" + it.displayName }

    /**
     * Dibuja la pelotilla del cluster: hasta 3 avatares de 44 dp solapados
     * en fila; si hay más de 3 miembros, el último hueco es un badge "+N"
     * con los que no caben.
     *
     * Para 1 solo miembro usa [initialBitmap] completo (con posible flecha
     * de rumbo y badge de actividad).
     */
    private fun clusterBitmap(cluster: List<MemberLocation>, myDeviceId: String?): Bitmap {
        val n = cluster.size
        if (n == 1) {
            val i = cluster[0]
            val isMe = i.deviceId == myDeviceId
            val color = colorFor(i.deviceId)
            return initialBitmap(i.displayName, color, isMe, i.activity, i.isMoving, i.bearing)
        }
        val sizeDp = 44f
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, sizeDp, resources.displayMetrics
        ).toInt()
        val offsetFactor = 0.4f  // cada avatar se solapa un 40 % con el anterior
        // At density 3, 44 dp is 132 px; the step is (132 × 0.6).toInt() = 79 px.
        val offsetPx = (sizePx * (1f - offsetFactor)).toInt()
        val maxVisible = 3
        // With 5 members: overflowCount = 2 and visibleCount = 3. The third slot becomes the
        // badge, so it counts itself, giving "+3" for cluster[2..4].
        val overflowCount = cluster.size - maxVisible
        val visibleCount = minOf(cluster.size, maxVisible)

        // Three avatars: 132 + 2 × 79 = 290 px wide.
        val w = sizePx + (visibleCount - 1) * offsetPx
        val h = sizePx
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        for (idx in 0 until visibleCount) {
            val isOver = overflowCount > 0 && idx == visibleCount - 1
            val item = if (isOver) null else cluster[idx]
            // The +1 covers the member whose slot the badge takes over.
            val sub =
                if (isOver) overflowBadgeBitmap(overflowCount + 1, sizePx)
                else initialBitmap(item!!.displayName, colorFor(item.deviceId), item.deviceId == myDeviceId)
            val destX = (idx * offsetPx).toFloat()
            canvas.drawBitmap(sub, destX, 0f, null)
        }
        return bmp
    }

    private fun overflowBadgeBitmap(n: Int, sizePx: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val cx = sizePx / 2f; val cy = sizePx / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        c.drawCircle(cx, cy, cx, p)
        p.color = 0xFF455A64.toInt()
        c.drawCircle(cx, cy, cx - 3f, p)
        p.color = Color.WHITE
        p.textSize = sizePx * 0.38f
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = true
        val label = "+$n"
        val metrics = p.fontMetrics
        val baseline = cy - (metrics.ascent + metrics.descent) / 2f
        c.drawText(label, cx, baseline, p)
        return out
    }

    companion object {
        /** Polling al backend cuando todos están quietos. */
        private const val SLOW_POLL_MS = 15_000L
        /** Polling al backend cuando al menos un miembro está en movimiento. */
        private const val FAST_POLL_MS = 5_000L
        /** Cadencia del loop de interpolación visual del marker (no
         *  depende de la red, sólo anima sobre el frame). 25 fps. */
        private const val FRAME_INTERVAL_MS = 40L
    }
}
