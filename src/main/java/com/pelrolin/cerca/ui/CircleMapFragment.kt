/*
 * Shows a live map of the selected circle. Polling started by startPolling feeds render, which
 * groups members into clusters and keeps one Marker and one ClusterAnim per cluster key.
 * renderFrame places each marker at the position interpolated by position(), and startAnimLoop
 * repeats that every 40 ms until the animations end. Selecting a circle clears markers,
 * animations, trails and road lines before polling restarts; onPause cancels the polling and
 * animation jobs, and onResume starts polling again. The rain radar keeps one frame index and
 * draws it through either a tiles overlay or a mosaic overlay.
 */
package com.pelrolin.cerca.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.databinding.DialogRainControlsBinding
import com.pelrolin.cerca.databinding.FragmentCircleMapBinding
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaApi.CircleSummary
import com.pelrolin.cerca.family.CercaApi.MemberLocation
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.AddressResolver
import com.pelrolin.cerca.service.DailyStepsCounter
import com.pelrolin.cerca.service.PlacesVisibilityStore
import com.pelrolin.cerca.service.RainRadar
import com.pelrolin.cerca.service.RainRadarStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * Pestaña "Tu círculo" del inicio: el mapa en vivo del círculo activo. Sondea las posiciones
 * del backend (5 s si alguien se mueve, 15 s si no), agrupa a los que coinciden, desliza cada
 * marcador por la carretera hasta su nueva posición dejando estela, muestra burbujas en el borde
 * para quien queda fuera de la vista, los pasos del día, el radar de lluvia con sus controles y
 * buscador, capas y luz del mapa, los sitios propios y el selector de círculo en el título.
 */
class CircleMapFragment : Fragment(R.layout.fragment_circle_map) {

    /** Deslizamiento de un cluster: recta de start a target o, con [track], por carretera. */
    class ClusterAnim(
        var startLat: Double, var startLng: Double,
        var targetLat: Double, var targetLng: Double,
        var startMs: Long, var endMs: Long,
        var track: RoadPath.Track? = null,
    )

    /** Estela de un miembro en movimiento; se borra tras 15 min sin crecer. */
    class LiveTrail(val line: Polyline, var lastGrowMs: Long)

    /**
     * Assigned from the binding in onViewCreated; reading any of these earlier throws because they
     * are lateinit.
     */
    lateinit var map: MapView
    lateinit var status: TextView
    lateinit var stepsChip: TextView
    lateinit var rainOffsetLabel: TextView
    private lateinit var b: FragmentCircleMapBinding
    private lateinit var art: CircleMapMarkers

    /**
     * Only read here: two or more entries change the toolbar subtitle, and the picker passes the
     * selected summary to the menu handler.
     */
    var circles: List<CircleSummary> = emptyList()
    @Volatile var pollDelayMs: Long = SLOW_POLL_MS
    /** Fotograma de radar elegido; -1 sin radar. */
    var rainFrameIndex = -1
    /**
     * Keyed by cluster key, the same keys as markers; an entry is dropped together with its marker
     * when that cluster stops appearing.
     */
    val clusterAnims = mutableMapOf<String, ClusterAnim>()
    /**
     * Photos by deviceId. This same map instance is handed to art.photos, so a photo stored here
     * is used by the next clusterBitmap call.
     */
    val avatarPhotos = mutableMapOf<String, Bitmap>()

    /**
     * Null until selectCircle runs; onResume restarts polling only when it is set.
     */
    private var selectedCircleId: String? = null
    private var pollJob: Job? = null
    private var animLoopJob: Job? = null
    private var rainJob: Job? = null
    /**
     * Lets render fit the camera to the members only once per selected circle; it is reset on
     * selection and on view destruction.
     */
    private var didInitialFit = false
    /**
     * The last list passed to render; the edge bubbles use it, and it is passed to avatar loading.
     */
    private var lastMembers: List<MemberLocation> = emptyList()
    /**
     * deviceId to avatar URL, filled once each time polling starts.
     */
    private var avatarUrls: Map<String, String?> = emptyMap()
    private val markers = mutableMapOf<String, Marker>()
    /**
     * Keyed by deviceId, while markers and animations are keyed by cluster.
     */
    private val trails = mutableMapOf<String, LiveTrail>()
    /** Tramo por carretera que se está recorriendo, con la hora del último dato. */
    private val roadLines = mutableMapOf<String, Pair<Polyline, Long>>()
    /**
     * Non-empty only on the "sat" layer; these overlays sit at the start of the overlay list.
     */
    private var labelOverlays: List<TilesOverlay> = emptyList()
    private var rainTiles: TilesOverlay? = null
    private var mosaicOverlay: RadarMosaicOverlay? = null
    /**
     * Non-null only while the radar dialog is open; the dismiss listener clears it.
     */
    private var rainDialog: DialogRainControlsBinding? = null
    /**
     * Kept in a field so that the same instance can be removed in onDestroyView.
     */
    private val lightListener: () -> Unit = { applyLight() }

    /**
     * Null when the fragment is not hosted by HomeActivity; callers skip toolbar work in that
     * case.
     */
    fun home(): HomeActivity? = activity as? HomeActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b = FragmentCircleMapBinding.bind(view)
        map = b.map; status = b.status; stepsChip = b.stepsChip; rainOffsetLabel = b.rainOffsetLabel
        art = CircleMapMarkers(requireContext(), map)
        // Shares the photo map with the marker renderer instead of copying it.
        art.photos = avatarPhotos
        map.setMultiTouchControls(true)
        map.setTilesScaledToDpi(true)
        // Applies the saved layer before the first camera move, so the first tiles come from the
        // chosen source.
        val layer = MapLayerHelper.currentKey(requireContext())
        MapLayerChangeListener(this).invoke(layer)
        // Default camera until the first render fits the view to the members.
        map.controller.setZoom(13.0)
        map.controller.setCenter(GeoPoint(40.4168, -3.7038))
        // Scrolling only redraws the edge bubbles. Zooming also shows or hides the own places,
        // which depend on the zoom level.
        map.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean { updateEdgeBubbles(); return false }
            override fun onZoom(event: ZoomEvent?): Boolean { applyZoomVisibility(); updateEdgeBubbles(); return false }
        })
        b.fabLayers.setOnClickListener { v -> MapLayerHelper.showLayerMenu(requireContext(), v, MapLayerChangeListener(this)) }
        b.fabLight.setOnClickListener { MapLight.cycle(requireContext()) }
        b.fabRain.setOnClickListener { showRainControls() }
        // Registered once per view and removed in onDestroyView.
        MapLight.addListener(lightListener)
        // The collection runs in the view lifecycle scope, so it stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { DailyStepsCounter.steps.collect(StepsCollector(this@CircleMapFragment)) }
        val identity = CercaIdentityStore.identity.value
        // Without a registered identity, the empty message is shown and the circles are never
        // loaded.
        if (identity == null || !identity.registered) { showEmpty("Regístrate en Familia para ver a tu círculo."); return }
        viewLifecycleOwner.lifecycleScope.launch { loadCircles(CercaApi(token = identity.token), this@CircleMapFragment) }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        // Places are reloaded on every resume so that changes made on other screens are shown.
        loadOwnPlaces()
        // rainFrameIndex is -1 after view destruction or stopRain, so an enabled radar is started
        // again only when no frame is currently shown.
        if (RainRadarStore.isEnabled(requireContext()) && rainFrameIndex < 0) startRain()
        selectedCircleId?.let { startPolling(it) }
    }

    override fun onPause() {
        // The jobs are cancelled before map.onPause so that no frame is drawn on a paused map;
        // onResume relaunches polling, and render relaunches the animation loop when it is needed.
        pollJob?.cancel(); pollJob = null
        animLoopJob?.cancel(); animLoopJob = null
        map.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        MapLight.removeListener(lightListener)
        map.onDetach()
        // These maps hold overlays of the detached MapView, so they are cleared before a new view
        // reuses the fragment.
        markers.clear(); clusterAnims.clear(); trails.clear(); roadLines.clear()
        lastMembers = emptyList(); didInitialFit = false
        // Resetting the index makes the next onResume rebuild the radar on the new map.
        rainTiles = null; mosaicOverlay = null; rainFrameIndex = -1
        super.onDestroyView()
    }

    fun showEmpty(msg: String) {
        b.empty.text = msg
        b.empty.visibility = View.VISIBLE
    }

    // ── círculos y sondeo ──────────────────────────────────────────────

    fun showCirclePicker(list: List<CircleSummary>) {
        // Anchors to the toolbar when it exists, and to the map otherwise.
        val popup = PopupMenu(requireContext(), home()?.toolbarAnchor() ?: map)
        // Each item id is the circle's index in list. The current circle gets a check mark, and
        // the others get spaces of the same width.
        list.forEachIndexed { i, c -> popup.menu.add(0, i, i, (if (c.circleId == selectedCircleId) "  ✓  " else "     ") + c.name) }
        // Below the circles, the circle map's own menu (members, history, family, MapLibre).
        popup.menuInflater.inflate(R.menu.circle_map_menu, popup.menu)
        // An id that is a valid index selects that circle. Any other id goes to onCircleMapMenu
        // along with the summary of the current circle, or null if there is none.
        popup.setOnMenuItemClickListener { mi -> list.getOrNull(mi.itemId)?.let { selectCircle(it.circleId, it.name); true }
            ?: requireContext().onCircleMapMenu(mi.itemId, circles.firstOrNull { it.circleId == selectedCircleId }) }
        popup.show()
    }

    fun selectCircle(circleId: String, name: String) {
        // Choosing the circle that is already selected keeps its markers and animations unchanged.
        if (selectedCircleId == circleId) return
        selectedCircleId = circleId
        // The choice is persisted as the active circle.
        ActiveCircleStore.set(requireContext(), circleId)
        home()?.setBar(name, if (circles.size >= 2) "Toca para cambiar de círculo" else "Círculo activo")
        // The overlays are removed from the map before the maps are cleared; otherwise they would
        // stay drawn with nothing left to remove them.
        markers.values.forEach { map.overlays.remove(it) }
        markers.clear(); clusterAnims.clear(); lastMembers = emptyList()
        (trails.values.map { it.line } + roadLines.values.map { it.first }).forEach { map.overlays.remove(it) }
        trails.clear(); roadLines.clear()
        b.empty.visibility = View.GONE
        // The next render fits the camera to the new circle.
        didInitialFit = false
        map.invalidate()
        startPolling(circleId)
    }

    private fun startPolling(circleId: String) {
        // Cancelling first ensures that only one polling loop runs, even when this returns early
        // for lack of identity.
        pollJob?.cancel()
        val identity = CercaIdentityStore.identity.value ?: return
        val api = CercaApi(token = identity.token)
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            // Avatar URLs are fetched once per start. On failure, the previous map is kept.
            api.circleUsers(circleId).onSuccess { users ->
                avatarUrls = users.flatMap { u -> u.devices.map { it.deviceId to u.avatarUrl } }.toMap()
            }
            pollCircleLocations(this, api, circleId, this@CircleMapFragment, identity)
        }
    }

    // ── pintado de miembros ────────────────────────────────────────────

    fun render(members: List<MemberLocation>) {
        // Updates can arrive after the view is detached, so they are dropped then.
        if (!isAdded) return
        lastMembers = members
        // An empty list shows the message and returns before any marker, trail or animation is
        // touched.
        if (members.isEmpty()) {
            showEmpty("Nadie del círculo comparte su ubicación aún.")
            return
        }
        b.empty.visibility = View.GONE
        status.visibility = View.GONE
        val myDeviceId = CercaIdentityStore.identity.value?.deviceId
        // One moving member is enough to switch to the 5 s cadence.
        pollDelayMs = if (members.any { it.isMoving }) FAST_POLL_MS else SLOW_POLL_MS
        val now = System.currentTimeMillis()
        // The animation lasts 90 % of the poll interval, capped at 5 s. Fast: 5000 → 4500 ms.
        // Slow: 15000 → 13500, capped to 5000 ms.
        val animDur = minOf((pollDelayMs * 9) / 10, 5_000L)
        val seen = mutableSetOf<String>()
        // Members are deduplicated with the same per-member key that, joined with "|", forms the
        // cluster key.
        for (cluster in art.groupIntoClusters(members.distinctBy(clusterKey))) {
            val key = cluster.joinToString("|", transform = clusterKey)
            seen += key
            // A cluster is placed at the mean of its members' coordinates.
            val lat = cluster.map { it.lat }.average()
            val lng = cluster.map { it.lng }.average()
            val prev = clusterAnims[key]
            // The current drawn position, which may be mid-animation, becomes the start of the
            // next slide so that the marker does not jump.
            val cur = prev?.let { position(it, now) }
            // Differences of 1 m or less count as no movement.
            val moved = cur != null && RoadPath.distM(cur.first, cur.second, lat, lng) > 1.0
            val single = cluster.singleOrNull()
            // A moved single member gets a road animation. A moved group slides in a straight
            // line. A new cluster appears at its point. An unmoved existing cluster keeps its
            // animation.
            if (cur != null && moved && single != null) {
                // Se queda donde está hasta saber el camino por carretera.
                val anim = ClusterAnim(cur.first, cur.second, cur.first, cur.second, now, now)
                clusterAnims[key] = anim
                growTrail(single, cur, now)
                // Rumbo actual si ya iba por carretera.
                val b1 = prev?.track?.takeIf { prev.endMs > prev.startMs }
                    ?.at(((now - prev.startMs).toDouble() / (prev.endMs - prev.startMs)).coerceIn(0.0, 1.0))?.third
                // The instance stored in clusterAnims is passed in. Afterwards, if it carries a
                // track, that track is drawn as the road line.
                viewLifecycleOwner.lifecycleScope.launch {
                    animateClusterMarker(cur, lat, lng, b1, single, this@CircleMapFragment, key, anim, animDur)
                    anim.track?.let { showRoadLine(key, it, System.currentTimeMillis()) }
                }
            } else if (cur != null && moved) {
                // A group has no road path, so it slides straight from where it is drawn to the
                // new mean over animDur.
                clusterAnims[key] = ClusterAnim(cur.first, cur.second, lat, lng, now, now + animDur)
            } else if (prev == null) {
                // A first-seen cluster gets a zero-length animation placed at its point.
                clusterAnims[key] = ClusterAnim(lat, lng, lat, lng, now, now)
            }
            // Markers are reused by key, and a marker is created and added to the map only on its
            // first appearance.
            val marker = markers.getOrPut(key) {
                Marker(map).apply { setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER); map.overlays.add(this) }
            }
            // The icon is rebuilt on every update so that changes to activity, bearing or photo
            // are shown.
            marker.icon = BitmapDrawable(resources, art.clusterBitmap(cluster, myDeviceId))
            if (single != null) {
                marker.title = single.displayName
                marker.snippet = art.memberSnippet(single, myDeviceId)
                // Returning true marks the tap as handled. A single member opens its info window;
                // a group opens the list dialog.
                marker.setOnMarkerClickListener { m, _ -> m.showInfoWindow(); true }
            } else {
                marker.title = cluster.joinToString(" · ") { it.displayName }
                marker.snippet = "${cluster.size} miembros aquí — toca para ver detalle"
                marker.setOnMarkerClickListener { _, _ -> art.showClusterDialog(cluster, myDeviceId); true }
            }
            // Avatars are loaded only for members with a URL and no stored photo.
            for (m in cluster) {
                val url = avatarUrls[m.deviceId]
                if (url != null && avatarPhotos[m.deviceId] == null) {
                    viewLifecycleOwner.lifecycleScope.launch { loadMemberAvatar(url, this@CircleMapFragment, m, lastMembers) }
                }
            }
        }
        (markers.keys - seen).forEach { markers.remove(it)?.let { m -> map.overlays.remove(m) }; clusterAnims.remove(it) }
        trails.entries.removeAll(LiveTrailExpiry(now, this))
        // The camera is fitted only on the first non-empty update for the circle.
        if (!didInitialFit) { art.fitToMembers(members); didInitialFit = true }
        // New positions are drawn at once; the loop starts only if some animation has a duration.
        renderFrame(now)
        if (clusterAnims.values.any { it.endMs > it.startMs }) startAnimLoop()
        updateEdgeBubbles()
    }

    /** Posición de un cluster en [nowMs]: por la carretera si hay tramo, si no en línea recta. */
    private fun position(a: ClusterAnim, nowMs: Long): Pair<Double, Double> {
        // A zero-length animation is parked at its target.
        if (a.endMs <= a.startMs) return a.targetLat to a.targetLng
        // For example, startMs 1000, endMs 5000 and now 3000 give t = 0.5. Before the start t
        // clamps to 0, and after the end it clamps to 1.
        val t = ((nowMs - a.startMs).toDouble() / (a.endMs - a.startMs)).coerceIn(0.0, 1.0)
        // The third value of the track point is ignored here; render reads it as the heading.
        a.track?.let { val (lat, lng, _) = it.at(t); return lat to lng }
        // Straight interpolation: a start latitude of 40.000 and a target of 40.002 at t = 0.5
        // give 40.001.
        return (a.startLat + (a.targetLat - a.startLat) * t) to (a.startLng + (a.targetLng - a.startLng) * t)
    }

    private fun growTrail(m: MemberLocation, from: Pair<Double, Double>, now: Long) {
        // The first growth creates the line in the member's colour, starting at the drawn point,
        // at index 0 so that it sits below the markers.
        val trail = trails.getOrPut(m.deviceId) {
            LiveTrail(Polyline(map).apply {
                outlinePaint.color = art.colorFor(m.deviceId); outlinePaint.strokeWidth = 6f
                setPoints(listOf(GeoPoint(from.first, from.second)))
                map.overlays.add(0, this)
            }, now)
        }
        // Each later call appends the newly reported point.
        trail.line.addPoint(GeoPoint(m.lat, m.lng))
        trail.lastGrowMs = now
    }

    private fun showRoadLine(key: String, track: RoadPath.Track, now: Long) {
        // At most one road line exists per cluster key; a previous one is removed first.
        roadLines.remove(key)?.let { map.overlays.remove(it.first) }
        val line = Polyline(map).apply {
            outlinePaint.color = Color.argb(90, 30, 136, 229); outlinePaint.strokeWidth = 10f
            setPoints(track.lats.indices.map { GeoPoint(track.lats[it], track.lngs[it]) })
        }
        // Inserted at the bottom of the overlay list; the stored timestamp is what the expiry
        // check receives.
        map.overlays.add(0, line)
        roadLines[key] = line to now
    }

    fun renderFrame(nowMs: Long) {
        if (!isAdded) return
        var pending = false
        clusterAnims.forEach { (key, anim) ->
            val m = markers[key] ?: return@forEach
            val (lat, lng) = position(anim, nowMs)
            m.position = GeoPoint(lat, lng)
            // Any marker that has not reached endMs keeps the loop alive.
            if (nowMs < anim.endMs) pending = true
        }
        roadLines.entries.removeAll(RenderTrailExpiry(nowMs, this))
        map.invalidate()
        // Once nothing drawn is still moving, the loop job is cancelled.
        if (!pending) { animLoopJob?.cancel(); animLoopJob = null }
    }

    fun startAnimLoop() {
        // Only one loop runs at a time.
        if (animLoopJob?.isActive == true) return
        animLoopJob = viewLifecycleOwner.lifecycleScope.launch {
            // Draws one frame every 40 ms, about 25 per second, until every animation has passed
            // endMs. Then the edge bubbles are refreshed once.
            while (isActive) {
                val now = System.currentTimeMillis()
                renderFrame(now)
                if (clusterAnims.values.all { now >= it.endMs }) break
                delay(FRAME_INTERVAL_MS)
            }
            updateEdgeBubbles()
        }
    }

    /** Burbujas en el borde del mapa hacia los miembros fuera de la vista (los 5 más cercanos). */
    private fun updateEdgeBubbles() {
        // Before layout the width is 0, and there is no usable projection.
        if (!isAdded || map.width == 0) return
        // The bubbles are rebuilt from scratch each time, from reported rather than animated
        // positions.
        b.edgeBubbles.removeAllViews()
        val box = map.boundingBox
        val center = map.mapCenter
        // Members outside the visible box, sorted by distance to the map centre; at most five are
        // kept.
        val off = lastMembers.filter { !box.contains(it.lat, it.lng) }
            .map { Triple(it, it.lat, it.lng) }
            .sortedWith(DistanceToCenterComparator(center.latitude, center.longitude, FloatArray(1)))
            .take(5)
        val w = map.width.toFloat(); val h = map.height.toFloat()
        for ((m, lat, lng) in off) {
            // Off-screen points project outside the view, so they are clamped to its edges. For
            // example, with a width of 1080 and a size of 108 px (36 dp at density 3), x = -400
            // becomes 0 and x = 2000 becomes 972.
            val p = map.projection.toPixels(GeoPoint(lat, lng), null)
            val size = (36 * resources.displayMetrics.density).toInt()
            val x = p.x.toFloat().coerceIn(0f, w - size); val y = p.y.toFloat().coerceIn(0f, h - size)
            b.edgeBubbles.addView(TextView(requireContext()).apply {
                text = m.displayName.trim().take(1).uppercase()
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                // Uses the single-member marker art. The null device id means no bubble gets the
                // own-device ring.
                background = BitmapDrawable(resources, art.clusterBitmap(listOf(m), null))
                contentDescription = m.displayName
                translationX = x; translationY = y
                setOnClickListener(LatLngClickListener(this@CircleMapFragment, lat, lng))
            }, FrameLayout.LayoutParams(size, size))
        }
    }

    fun onLatLngClick(lat: Double, lng: Double, view: View) {
        map.controller.animateTo(GeoPoint(lat, lng))
        // Only the tapped bubble is hidden; the next scroll or zoom rebuilds the whole set.
        view.visibility = View.GONE
    }

    // ── capas, luz y sitios ─────────────────────────────────────────────

    fun applySatelliteLabelOverlays(key: String) {
        // The old labels are removed first, so switching layers never stacks them.
        labelOverlays.forEach { map.overlays.remove(it) }
        // Only the "sat" key gets labels; street labels start at zoom 14. The transparent loading
        // colours leave the satellite tiles visible while tiles load.
        labelOverlays = if (key != "sat") emptyList() else listOf(
            SilentTilesOverlay(MapTileProviderBasic(requireContext(), MapLayerHelper.ESRI_REFERENCE_PLACES), requireContext()),
            SilentTilesOverlay(MapTileProviderBasic(requireContext(), MapLayerHelper.ESRI_REFERENCE_STREETS), requireContext(), minDrawZoom = 14.0),
        ).onEach { it.loadingBackgroundColor = Color.TRANSPARENT; it.loadingLineColor = Color.TRANSPARENT; map.overlays.add(0, it) }
    }

    fun applyLight() {
        if (!isAdded) return
        val c = map.mapCenter
        // Night is decided from the map centre and the current time, so it follows the area being
        // viewed.
        MapLight.applyToMap(map, MapLight.isNight(requireContext(), c.latitude, c.longitude, System.currentTimeMillis()))
        b.fabLight.setImageResource(MapLight.mode(requireContext()).icon)
    }

    /** Los sitios propios solo se ven de cerca (zoom 12 o más). */
    fun applyZoomVisibility() {
        val show = map.zoomLevelDouble >= 12.0
        // The overlays are toggled with isEnabled and kept in the list, so their order is
        // preserved.
        art.placeMarkers.values.forEach { it.isEnabled = show }
        art.placeCircles.values.forEach { it.isEnabled = show }
    }

    private fun loadOwnPlaces() {
        viewLifecycleOwner.lifecycleScope.launch {
            // With places hidden, the list is empty, so every drawn place is removed below.
            val places = if (PlacesVisibilityStore.isEnabled(requireContext())) fetchPlaces(this@CircleMapFragment) else emptyList()
            val ids = places.map { it.id }.toSet()
            (art.placeMarkers.keys - ids).forEach { id ->
                art.placeMarkers.remove(id)?.let { map.overlays.remove(it) }
                art.placeCircles.remove(id)?.let { map.overlays.remove(it) }
            }
            places.forEach { art.drawOwnPlace(it) }
            // Makes newly drawn places follow the current zoom rule.
            applyZoomVisibility()
            map.invalidate()
        }
    }

    // ── búsqueda de ciudad ──────────────────────────────────────────────

    fun goToHit(hit: AddressResolver.SearchHit) {
        // Search results always open at zoom 11.
        map.controller.setZoom(11.0)
        map.controller.animateTo(GeoPoint(hit.lat, hit.lng))
    }

    // ── radar de lluvia ─────────────────────────────────────────────────

    private fun showRainControls() {
        // Opening the controls turns the radar on persistently, so onResume restarts it.
        RainRadarStore.setEnabled(requireContext(), true)
        val d = DialogRainControlsBinding.inflate(layoutInflater)
        rainDialog = d
        d.btnRainCitySearch.setOnClickListener { citySearchAction(d.rainCityQuery, this).invoke() }
        d.rainSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags stop playback. Setting the progress from setRainIndexUi reports
            // fromUser false, which avoids a feedback loop.
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) { stopRainAnimation(); applyRainFrame(p) } }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        d.btnRainPlay.setOnClickListener { if (rainJob?.isActive == true) stopRainAnimation() else playRain() }
        AlertDialog.Builder(requireContext()).setTitle("Radar de lluvia").setView(d.root)
            .setPositiveButton("Cerrar", null)
            .setNegativeButton("Quitar radar") { _, _ -> stopRain() }
            .setOnDismissListener { rainDialog = null }
            .show()
        // Loads the radar when no frame is shown; otherwise it only syncs the dialog to the
        // current frame.
        if (rainFrameIndex < 0) startRain() else setRainIndexUi(rainFrameIndex)
    }

    private fun startRain() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Refreshes only when needed, and gives up only if the refresh failed and no frames
            // are cached. Older frames are still used.
            if (RainRadar.needsRefresh() && !RainRadar.refresh() && RainRadar.frames.isEmpty()) {
                rainOffsetLabel.text = "Radar no disponible"; rainOffsetLabel.visibility = View.VISIBLE
                return@launch
            }
            // The mosaic overlay is created at most once while the radar is on.
            if (RainRadar.mosaico && mosaicOverlay == null) mosaicOverlay = RadarMosaicOverlay().also { map.overlays.add(it) }
            rainDialog?.rainSeek?.max = RainRadar.frames.lastIndex
            // Starts on the most recent past frame.
            applyRainFrame(RainRadar.getLatestPastIndex())
        }
    }

    private fun playRain() {
        val frames = RainRadar.frames
        // Without frames there is nothing to play.
        if (frames.isEmpty()) return
        val nowIdx = RainRadar.getLatestPastIndex()
        val mosaic = mosaicOverlay
        rainJob = viewLifecycleOwner.lifecycleScope.launch {
            if (RainRadar.mosaico && mosaic != null) runRainMosaicAnimation(this@CircleMapFragment, mosaic, nowIdx, frames)
            else runRainAnimation(this@CircleMapFragment, frames, nowIdx)
        }
    }

    private fun stopRainAnimation() { rainJob?.cancel(); rainJob = null }

    private fun stopRain() {
        stopRainAnimation()
        // Persisting the off state keeps onResume from restarting the radar.
        RainRadarStore.setEnabled(requireContext(), false)
        rainTiles?.let { map.overlays.remove(it) }; rainTiles = null
        mosaicOverlay?.let { map.overlays.remove(it) }; mosaicOverlay = null
        rainFrameIndex = -1
        rainOffsetLabel.visibility = View.GONE
        map.invalidate()
    }

    /** Muestra el fotograma [i] del radar: teselas de RainViewer o el mosaico propio. */
    fun applyRainFrame(i: Int) {
        // An index for which frameAt gives null changes nothing.
        val frame = RainRadar.frameAt(i) ?: return
        rainFrameIndex = i
        setRainIndexUi(i)
        val mosaic = mosaicOverlay
        if (RainRadar.mosaico && mosaic != null) {
            // The mosaic is updated in a coroutine, and no tiles overlay is built.
            viewLifecycleOwner.lifecycleScope.launch { applyRainMosaicFrame(mosaic, i, this@CircleMapFragment) }
            return
        }
        // The previous tiles overlay is removed and detached before its replacement is created.
        rainTiles?.let { map.overlays.remove(it); it.onDetach(map) }
        rainTiles = TilesOverlay(MapTileProviderBasic(requireContext(), RainRadar.TileSource(frame.path)), requireContext()).apply {
            loadingBackgroundColor = Color.TRANSPARENT; loadingLineColor = Color.TRANSPARENT
            setColorFilter(null)
        }
        // Inserted right after the label overlays at the start of the list.
        map.overlays.add(labelOverlays.size, rainTiles)
        map.invalidate()
    }

    /** Etiqueta del fotograma [i]: su hora y los minutos respecto al último observado. */
    fun setRainIndexUi(i: Int) {
        val frame = RainRadar.frameAt(i) ?: return
        val latest = RainRadar.frameAt(RainRadar.getLatestPastIndex()) ?: frame
        // Frame timestamps are in seconds. A frame 1200 s after the latest gives "+20 min", and
        // one 600 s before gives "-10 min". Without a latest frame, the frame is compared with
        // itself and shows "ahora".
        val min = ((frame.ts - latest.ts) / 60).toInt()
        val hour = SimpleDateFormat("HH:mm", Locale("es", "ES")).format(Date(frame.ts * 1000))
        val rel = when { min == 0 -> "ahora"; min > 0 -> "+$min min"; else -> "$min min" }
        rainOffsetLabel.text = "🌧 $hour · $rel" + if (frame.isNowcast) " (previsión)" else ""
        rainOffsetLabel.visibility = View.VISIBLE
        rainDialog?.let { d ->
            d.rainSeek.max = RainRadar.frames.lastIndex
            d.rainSeek.progress = i
            d.rainTime.text = rainOffsetLabel.text
        }
    }

    /**
     * FRAME_INTERVAL_MS of 40 gives about 25 animation frames per second.
     */
    companion object {
        private const val SLOW_POLL_MS = 15_000L
        private const val FAST_POLL_MS = 5_000L
        private const val FRAME_INTERVAL_MS = 40L
    }
}
