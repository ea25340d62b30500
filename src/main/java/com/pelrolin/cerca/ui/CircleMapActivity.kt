package com.pelrolin.cerca.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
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
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaApi.CircleSummary
import com.pelrolin.cerca.family.CercaApi.MemberLocation
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.ShareLocationStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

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

    internal lateinit var toolbar: MaterialToolbar
    internal lateinit var map: MapView
    private lateinit var art: CircleMapMarkers
    private lateinit var empty: TextView
    internal lateinit var status: TextView

    internal var circles: List<CircleSummary> = emptyList()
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
    @Volatile internal var pollDelayMs: Long = SLOW_POLL_MS

    /** Marker "Tú" con la ubicación del GPS del teléfono. Se quita en cuanto
     *  el backend devuelve mi propia ubicación como un miembro más. */
    private var meMarker: Marker? = null

    private var didInitialFit = false

    /** FAB de capas — ver MapLayerHelper. */
    private lateinit var fabLayers: FloatingActionButton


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
            // Finishing returns to the history screen instead of stacking this map under it.
            onCircleMapMenu(item.itemId, selectedCircle).also { if (item.itemId == R.id.action_history) finish() }
        }

        map = findViewById(R.id.map)
        art = CircleMapMarkers(this, map)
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
            val places = withContext(Dispatchers.IO) { ParkingRepository.get(this@CircleMapActivity).allPlaces() }
            // Limpia los que ya no existen.
            val ids = places.map { it.id }.toSet()
            (art.placeMarkers.keys - ids).forEach { id ->
                art.placeMarkers.remove(id)?.let { map.overlays.remove(it) }
                art.placeCircles.remove(id)?.let { map.overlays.remove(it) }
            }
            places.forEach { p -> art.drawOwnPlace(p) }
            map.invalidate()
        }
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

    internal fun showCirclePicker(list: List<CircleSummary>) {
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

    internal fun selectCircle(circleId: String, name: String) {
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
        clearMemberMarkers()
        // The new circle gets its own one-time fit to its members.
        didInitialFit = false
        pollJob?.cancel()
        startPolling(circleId)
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
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    showEmpty("No se pudieron cargar ubicaciones.")
                }
                // pollDelayMs is read on every pass, so a cadence change made in render() applies
                // to the very next wait.
                delay(pollDelayMs)
            }
        }
    }

    internal fun render(members: List<MemberLocation>) {
        if (members.isEmpty()) {
            clearMemberMarkers()
            map.invalidate()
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
        val clusters = art.groupIntoClusters(members)

        val seen = mutableSetOf<String>()
        val now = System.currentTimeMillis()
        // Deslizamos el marker hasta el nuevo target durante el 90 % del
        // periodo de polling, con un máximo de 5 s.
        val animDur = minOf((pollDelayMs * 9) / 10, 5_000L)

        clusters.forEach { cluster ->
            val key = art.clusterKey(cluster)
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
            marker.icon = BitmapDrawable(resources, art.clusterBitmap(cluster, myDeviceId))

            if (cluster.size == 1) {
                marker.title = i.displayName
                marker.snippet = art.memberSnippet(i, myDeviceId)
                marker.setOnMarkerClickListener { m, _ ->
                    m.showInfoWindow()
                    true
                }
            } else {
                marker.title = cluster.joinToString(" · ") { it.displayName }
                marker.snippet = "${cluster.size} miembros aquí — toca para ver detalle"
                marker.setOnMarkerClickListener { _, _ ->
                    art.showClusterDialog(cluster, myDeviceId)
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
            art.fitToMembers(members)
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

    /** Quita del mapa los markers de los miembros y para sus animaciones. */
    private fun clearMemberMarkers() {
        markers.values.forEach { map.overlays.remove(it) }
        markers.clear()
        anims.clear()
        stopAnimLoop()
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

    internal fun showEmpty(msg: String) {
        empty.text = msg
        empty.visibility = View.VISIBLE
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

/** Las acciones de circle_map_menu, en esta pantalla y en la pestaña del círculo. */
internal fun Context.onCircleMapMenu(itemId: Int, selectedCircle: CircleSummary?): Boolean =
    when (itemId) {
        R.id.action_members -> { openMembers(selectedCircle); true }
        R.id.action_history -> {
            startActivity(Intent(this, MainActivity::class.java).putExtra("show_history", true))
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

private fun Context.openMembers(selectedCircle: CircleSummary?) {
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
