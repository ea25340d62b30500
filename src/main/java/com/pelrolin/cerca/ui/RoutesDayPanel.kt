package com.pelrolin.cerca.ui

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.db.SharedRouteEntity
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.RouteShareSync
import com.pelrolin.cerca.family.SharedRoutePayload
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Routes of a day: pick a person, a day and a mode; the tracks are drawn
 * on the map, each with its own pen, and listed below with a number so
 * they can be told apart, shown or hidden, and played back.
 */
class RoutesDayPanel(
    private val fragment: Fragment,
    private val root: View,
) {
    private data class Person(val key: String, val name: String)

    /**
     * One track on screen, own or received.
     *
     * @property localRouteId non-null when the track is mine: it allows
     *   deleting it from this device.
     * @property inProgress the track is still open (no end yet).
     * @property timing per-point data for the playback, if any.
     */
    data class Segment(
        val key: String,
        val startMs: Long,
        val endMs: Long,
        val distanceM: Double,
        val movingMs: Long,
        val steps: Int,
        val mode: String?,
        val points: List<GeoPoint>,
        val roundPoints: List<GeoPoint>,
        val localRouteId: Long?,
        val timing: RoutePlayer.Timing? = null,
        val body: String? = null,
        val color: String? = null,
        val inProgress: Boolean = false,
    )

    val ctx get() = fragment.requireContext()
    /**
     * Jobs launched here end with the fragment's view, not with the fragment.
     */
    private val scope get() = fragment.viewLifecycleOwner.lifecycleScope

    /** True inside the calma shell of [HomeActivity]. */
    private val calma get() = (fragment.activity as? HomeActivity)?.isCalmaShell() == true

    private val chips: ChipGroup = root.findViewById(R.id.person_chips)
    private val modeChips: ChipGroup = root.findViewById(R.id.mode_chips)
    private val dayLabel: TextView = root.findViewById(R.id.day_label)
    private val map: MapView = root.findViewById(R.id.routes_map)
    private val summary: TextView = root.findViewById(R.id.day_summary)
    private val checkAll: CheckBox = root.findViewById(R.id.check_all)
    private val list: RecyclerView = root.findViewById(R.id.segments)
    private val emptyText: TextView = root.findViewById(R.id.segments_empty)

    private val zone: ZoneId = ZoneId.systemDefault()
    private var started = false

    private var circleId: String? = null
    private var person = Person(ME, "Yo")

    // Mode filter, like the Paseo|Coche|Bici chips. Paseo includes running.
    private var modeFilter = MODE_WALK

    private var day: LocalDate = LocalDate.now(zone)

    // All of the day's tracks, and those that pass the mode filter.
    var allDaySegments: List<Segment> = emptyList()
    private var segments: List<Segment> = emptyList()
    /**
     * Keys of tracks unchecked in the list. They are cleared whenever the person, the day or the
     * mode changes.
     */
    private val hidden = mutableSetOf<String>()
    /**
     * Non-null while a track plays; render() then draws only that track.
     */
    private var playingKey: String? = null

    // (line, casing, index) per drawn segment, resized on zoom
    private val polylines = ArrayList<Triple<Polyline, Polyline, Int>>()

    // Re-applies the night or day look when the light changes.
    private val onLight: () -> Unit = { applyLight() }

    // Night or day look for the map, unless the player is open.
    private fun applyLight() {
        if (player.isOpen()) return // the player owns its look while open
        val c = map.mapCenter
        MapLight.applyToMap(map, MapLight.isNight(ctx, c.latitude, c.longitude, System.currentTimeMillis()))
    }

    // Back closes the player while it is open.
    private val backCloses: OnBackPressedCallback =
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = player.close()
        }

    private val adapter = SegmentsAdapter()

    // On close: back to the list and the whole day.
    private val player = RoutePlayer(ctx, map, root.findViewById(R.id.play_bar)) {
        playingKey = null
        setListVisible(true)
        applyLight()
        render(fit = false)
    }

    init {
        if (calma) styleCalma()
        map.setMultiTouchControls(true)
        @Suppress("DEPRECATION")
        map.setTilesScaledToDpi(true)
        map.setTileSource(MapLayerHelper.currentTileSource(ctx))
        map.controller.setZoom(13.0)
        map.controller.setCenter(GeoPoint(40.4168, -3.7038))
        map.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent) = false
            override fun onZoom(event: ZoomEvent): Boolean {
                // The casing is always the fixed extra plus the zoom width, so the white border
                // keeps the same thickness at every zoom.
                val w = strokeForZoom(event.zoomLevel)
                // Dashes are measured in line widths, so a new width needs a new path effect too.
                // Otherwise the old gaps would stay in place under a thicker or thinner line.
                polylines.forEach { (main, casing, i) ->
                    main.outlinePaint.strokeWidth = w
                    main.outlinePaint.pathEffect = penEffect(i, w) // gap scales with the width
                    casing.outlinePaint.strokeWidth = RouteStroke.casingExtra(ctx) + w
                }
                map.invalidate()
                return false
            }
        })
        fragment.requireActivity().onBackPressedDispatcher
            .addCallback(fragment.viewLifecycleOwner, backCloses)

        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = adapter

        root.findViewById<ImageButton>(R.id.day_prev).setOnClickListener {
            setDay(day.minusDays(1))
        }
        root.findViewById<ImageButton>(R.id.day_next).setOnClickListener {
            // The next-day arrow stops at today.
            if (day.isBefore(LocalDate.now(zone))) { // no poking at the future
                setDay(day.plusDays(1))
            }
        }
        // Tap the day to pick a date; no future dates.
        dayLabel.setOnClickListener {
            // DatePicker months are 0-based, hence the +1 and -1.
            DatePickerDialog(ctx, { _, y, m, d ->
                setDay(LocalDate.of(y, m + 1, d))
            }, day.year, day.monthValue - 1, day.dayOfMonth).apply {
                datePicker.maxDate = System.currentTimeMillis()
            }.show()
        }
        renderDayLabel()
    }

    /**
     * Shows the list and the summary row, or hides them while the player
     * is open. Back is only caught while they are hidden.
     */
    private fun setListVisible(on: Boolean) {
        (list.parent as View).visibility = if (on) View.VISIBLE else View.GONE
        (summary.parent as View).visibility = if (on) View.VISIBLE else View.GONE
        // Back is only intercepted while the player hides the list; otherwise it reaches the
        // activity.
        backCloses.isEnabled = !on
    }

    // ── Phone-chrome styling (calma shell only, see [calma]) ──────

    /** Segmented pill for the mode row: card color when checked, transparent otherwise. */
    private fun styleSegChip(chip: Chip) {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked),
        )
        chip.chipBackgroundColor = ColorStateList(states, intArrayOf(CalmaTheme.card, Color.TRANSPARENT))
        chip.setTextColor(ColorStateList(states, intArrayOf(CalmaTheme.fg, CalmaTheme.mutedFg)))
        chip.chipStrokeWidth = 0f
        chip.chipCornerRadius = CalmaTheme.dpF(ctx, 999f)
        chip.isCheckedIconVisible = false
        chip.typeface = CalmaTheme.sans(ctx, 700)
        chip.textSize = 13.5f
        chip.chipMinHeight = CalmaTheme.dpF(ctx, 38f)
        chip.textStartPadding = CalmaTheme.dpF(ctx, 6f)
        chip.textEndPadding = CalmaTheme.dpF(ctx, 6f)
        chip.ensureAccessibleTouchTarget(0)
        chip.elevation = if (chip.isChecked) CalmaTheme.dpF(ctx, 2f) else 0f
    }

    /** Name chip + the person's color dot (decorative; the name carries meaning). */
    private fun stylePersonChip(chip: Chip, key: String) {
        CalmaTheme.styleChip(chip)
        chip.typeface = CalmaTheme.sans(ctx, 700)
        chip.isCheckedIconVisible = false
        // For "Yo" the dot uses my own device id, and for anyone else the person's key. With no
        // identity loaded, "Yo" gets no dot at all, because the second branch never accepts ME.
        val color = CercaIdentityStore.identity.value?.deviceId
            ?.takeIf { key == ME } ?: key
            .takeIf { key != ME }
        if (color != null) {
            // Color keyed by device id; for me, my own device.
            chip.chipIcon = CalmaTheme.oval(
                CalmaTheme.colorForDevice(ctx, color),
                (1.5f * ctx.resources.displayMetrics.density).toInt(), Color.WHITE,
            )
            chip.chipIconSize = CalmaTheme.dpF(ctx, 10f)
            chip.isChipIconVisible = true
            chip.iconStartPadding = CalmaTheme.dpF(ctx, 6f)
        }
    }

    private fun styleCalma() {
        val dp = { n: Int -> CalmaTheme.dp(ctx, n) }
        (chips.parent as View).setPadding(dp(4), dp(2), dp(4), 0)
        // Mode pills in a full-width rounded tray.
        (modeChips.parent as? ViewGroup)?.let { sv ->
            (sv.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(6); bottomMargin = dp(2)
                sv.layoutParams = this
            }
            sv.background = CalmaTheme.rounded(ctx, CalmaTheme.muted, 999f)
            sv.setPadding(dp(4), dp(4), dp(4), dp(4))
            (sv as? HorizontalScrollView)?.isFillViewport = true
        }
        modeChips.layoutParams = modeChips.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        modeChips.setPadding(0, 0, 0, 0)
        modeChips.chipSpacingHorizontal = 0
        root.findViewById<ImageButton>(R.id.day_prev).apply {
            setImageResource(R.drawable.ms_chevron_left)
            imageTintList = ColorStateList.valueOf(CalmaTheme.fg)
        }
        root.findViewById<ImageButton>(R.id.day_next).apply {
            setImageResource(R.drawable.ms_chevron_right)
            imageTintList = ColorStateList.valueOf(CalmaTheme.fg)
        }
        (dayLabel.parent as View).setPadding(dp(8), dp(2), dp(8), 0)
        dayLabel.typeface = CalmaTheme.sans(ctx, 700)
        dayLabel.setTextColor(CalmaTheme.fg)
        // The map in a rounded, clipped card with side margins.
        (map.parent as ViewGroup).apply {
            background = CalmaTheme.card(ctx, 24f)
            clipToOutline = true
            (layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = dp(16); rightMargin = dp(16); bottomMargin = dp(4)
            }
        }
        summary.setTextColor(CalmaTheme.mutedFg)
        summary.typeface = CalmaTheme.sans(ctx, 600)
        summary.textSize = 12.5f
        (summary.parent as View).setPadding(dp(14), 0, dp(10), 0)
        checkAll.buttonTintList = ColorStateList.valueOf(CalmaTheme.primary)
        checkAll.typeface = CalmaTheme.sans(ctx, 600)
        checkAll.setTextColor(CalmaTheme.fg)
        emptyText.setTextColor(CalmaTheme.mutedFg)
        emptyText.typeface = CalmaTheme.sans(ctx, 600)
    }

    fun onShown() {
        if (!started) {
            started = true
            // First visit: cached chips first, then the data, then the network refresh.
            circleId = ActiveCircleStore.get(ctx)
            renderChips(loadCachedPeople(circleId))
            renderModeChips()
            reload()
            scope.launch { loadCircleAndPeople() }
        } else {
            // Later visits only sync the circle's shared routes.
            circleId?.let { cid -> scope.launch { RouteShareSync.sync(ctx, cid) } }
        }
    }

    fun onResume() {
        map.onResume()
        MapLight.addListener(onLight)
        applyLight()
    }

    fun onPause() {
        // Stop any playback before pausing the map.
        if (player.isOpen()) player.close()
        MapLight.removeListener(onLight)
        map.onPause()
    }

    private suspend fun loadCircleAndPeople() {
        // Without an identity the cached chips from onShown stay as they are.
        val identity = CercaIdentityStore.identity.value ?: return
        val api = CercaApi(token = identity.token)
        // Order: the field, then the stored circle, then the network lookup. With none of them,
        // nothing is loaded.
        val cid = circleId
            ?: ActiveCircleStore.get(ctx)
            ?: withContext(Dispatchers.IO) { firstCircleId(api) }
            ?: return
        // A circle found only now, or a different one, means the data flow is bound to the wrong
        // circle, so it is rebuilt.
        if (circleId != cid) { circleId = cid; reload() } // circle just resolved or changed
        scope.launch { RouteShareSync.sync(ctx, cid) }
        // Drop myself: by user id, or by device for entries without a user.
        // Offline, or no longer in that circle: no people to show.
        val fetched = (withContext(Dispatchers.IO) { api.circleUsers(cid).getOrNull() } ?: return)
            .filterNot {
                (it.userId != null && it.userId == identity.userUuid) ||
                    (it.userId == null && it.devices.any { d -> d.deviceId == identity.deviceId })
            }
            .mapNotNull { u ->
                val key = u.userId
                    // Entries without a user are keyed by their first device.
                    ?: u.devices.firstOrNull()?.deviceId
                    ?: return@mapNotNull null
                // A blank display name is shown as "Sin nombre" so the chip is never empty.
                Person(key, u.displayName.ifBlank { "Sin nombre" })
            }
        // Persist before the fragment check, so the cache is filled even
        // when the panel has gone meanwhile.
        if (fetched.isNotEmpty()) saveCachedPeople(cid, fetched)
        // The panel may be gone after the network call; chips are only touched while the fragment
        // is attached.
        if (!fragment.isAdded) return
        renderChips(fetched)
    }

    /**
     * Last known people for this circle, so the selector shows instantly
     * and never depends on the network for the first paint.
     */
    private fun loadCachedPeople(cid: String?): List<Person> {
        cid ?: return emptyList()
        val raw = ctx.getSharedPreferences("cerca_route_share", 0)
            .getString("people_$cid", null) ?: return emptyList()
        // Corrupt JSON or an entry missing "k" or "n" drops the whole cached list, not just that
        // entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                Person(o.getString("k"), o.getString("n"))
            }
        }.getOrDefault(emptyList())
    }

    private fun saveCachedPeople(cid: String, people: List<Person>) {
        val arr = JSONArray()
        people.forEach { arr.put(JSONObject().put("k", it.key).put("n", it.name)) }
        ctx.getSharedPreferences("cerca_route_share", 0).edit()
            .putString("people_$cid", arr.toString()).apply()
    }

    private fun renderChips(people: List<Person>) {
        chips.removeAllViews()
        // Yo first.
        listOf(Person(ME, "Yo")).plus(people).forEach { p ->
            val chip = Chip(ctx).apply {
                text = p.name
                isCheckable = true
                isChecked = p.key == person.key
                if (calma) stylePersonChip(this, p.key) else if (LookStore.isCalma(ctx)) CalmaTheme.styleChip(this)
                setOnClickListener {
                    // Tapping the current person does nothing, so no reload and no loss of the
                    // hidden set.
                    if (person.key == p.key) return@setOnClickListener
                    person = p
                    // Hidden keys belong to the previous person's tracks, so they are dropped.
                    hidden.clear()
                    reload()
                }
            }
            chips.addView(chip)
        }
    }

    /**
     * Mode group for a track. Without a known mode, a track with no steps
     * counts as car, otherwise as a walk.
     */
    fun modeGroup(s: Segment): String = when (s.mode) {
        "vehicle" -> MODE_CAR
        "walking" -> MODE_WALK
        "cycling" -> MODE_BIKE
        // Running counts as Paseo.
        "running" -> MODE_WALK
        else -> if (s.steps <= 0) MODE_CAR else MODE_WALK
    }

    /**
     * Paseo|Coche|Bici|Todas chips with their counts: select one and the
     * list and the map follow. Todas shows everything.
     */
    private fun renderModeChips() {
        modeChips.removeAllViews()
        // Counts come from the whole day, not the filtered list, so every chip shows its own
        // total.
        val counts = allDaySegments.groupingBy(::modeGroup).eachCount()
        listOf(
            MODE_WALK    to "Paseo",
            MODE_CAR     to "Coche",
            MODE_BIKE    to "Bici",
            MODE_ALL     to "Todas",
        ).forEach { (key, label) ->
            val n = if (key == MODE_ALL) allDaySegments.size else counts[key] ?: 0
            val chip = Chip(ctx).apply {
                // Count in the label when there is any.
                text = if (n > 0) "$label ($n)" else label
                isCheckable = true
                isChecked = key == modeFilter
                if (calma) styleSegChip(this) else if (LookStore.isCalma(ctx)) CalmaTheme.styleChip(this)
                setOnClickListener {
                    if (modeFilter == key) return@setOnClickListener
                    modeFilter = key
                    hidden.clear()
                    applyModeFilter(true)
                }
            }
            modeChips.addView(chip)
        }
    }

    /**
     * Once laid out, gives every mode chip an equal share of the row's
     * width as its minimum width.
     */
    private fun spreadModeChips() {
        modeChips.post {
            val inner = (modeChips.parent as View).let { it.width - it.paddingLeft - it.paddingRight }
            // Before layout the width is 0, so nothing is changed rather than dividing 0.
            if (inner <= 0) return@post
            repeat(modeChips.childCount) { (modeChips.getChildAt(it) as? Chip)?.let { c ->
                c.minWidth = inner / modeChips.childCount
                // TextView's minWidth and View's minimumWidth are separate floors, so both are
                // set.
                c.minimumWidth = inner / modeChips.childCount
            } }
        }
    }

    /** Applies the mode filter to the day's tracks and redraws. */
    fun applyModeFilter(fit: Boolean) {
        // MODE_ALL is checked by name because modeGroup never returns it.
        segments = if (modeFilter == MODE_ALL) allDaySegments
                   else allDaySegments.filter { modeGroup(it) == modeFilter }
        // The chips are rebuilt on every filter change, so spreadModeChips must run after this to
        // size the new chips.
        renderModeChips() // recount the chips
        if (calma) spreadModeChips()
        adapter.notifyDataSetChanged()
        render(fit)
    }

    private fun setDay(d: LocalDate) {
        // Picking the same day skips the reload and keeps the hidden set.
        if (d == day) return
        day = d
        hidden.clear()
        renderDayLabel()
        reload()
    }

    private fun renderDayLabel() {
        val today = LocalDate.now(zone)
        // "Hoy" and "Ayer" are relative to the device's current date in `zone`; other days get a
        // full Spanish date with a capitalised weekday.
        dayLabel.text = when {
            day == today -> "Hoy"
            day == today.minusDays(1) -> "Ayer"
            else -> day.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "ES")))
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }

    private var dataJob: Job? = null

    /**
     * Swaps in the data flow for the current person and day; cancelling the
     * previous collector is what switches the stream.
     */
    private fun reload() {
        // Stop playback and go back to the list before the data is replaced.
        player.close(false)
        playingKey = null
        setListVisible(true)
        // The old collector must stop before the new flow starts. Otherwise a slower old stream
        // could overwrite the new person's or day's tracks.
        dataJob?.cancel()
        // Both bounds come from atStartOfDay in the device zone, so a day with a clock change
        // spans 23 or 25 hours rather than a fixed 24.
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val dao = ParkingDatabase.get(ctx).sharedRouteDao()
        val cid = circleId
        val flow = if (person.key == ME) {
            val repo = ParkingRepository.get(ctx)
            // Mine: the local tracks plus the ones shared under my user.
            val local = repo.routesForDay(from, to, 30.0).map { routes ->
                routes.map { r -> localSegment(r, repo.segmentTimings(r), TripCarAssigner.vehicleForRoute(ctx, r.id)) }
            }
            // Without my user id, only the local tracks are shown.
            val myUser = CercaIdentityStore.identity.value?.userUuid
            val remote = if (cid != null && myUser != null)
                dao.observeDay(cid, myUser, from, to).map { rows -> rows.map { sharedSegment(it) } }
            else flowOf(emptyList<Segment>())
            // Local tracks come first and shared ones after. combine emits only once both flows
            // have emitted, and flowOf emits at once.
            combine(local, remote) { l, r -> l + r }
        } else if (cid != null) {
            dao.observeDay(cid, person.key, from, to).map { rows -> rows.map { sharedSegment(it) } }
        } else flowOf(emptyList<Segment>())
        dataJob = scope.launch {
            // Every emission refits the map, so any change to the day's rows also reframes it.
            flow.collect { found ->
                allDaySegments = found
                applyModeFilter(fit = true)
            }
        }
    }

    /** One of my own tracks as a row, with its points read alongside. */
    fun localSegment(r: RouteEntity, raw: List<RoutePointEntity>, car: CocheStore.Vehicle?): Segment {
        // Points and timing arrays are built from the same `raw` list, so index i means the same
        // fix in each. A fix 90_500 ms after startMs gives 90.5 s, one stamped before the start
        // gives 0, and 10 m/s gives 36 km/h.
        val pts = raw.map { GeoPoint(it.lat, it.lng) }
        val round = if (pts.size >= 2) RouteCurve(pts).points else pts
        // Timing per point of this same `raw` read.
        val timing = RoutePlayer.Timing(
            // Seconds since the track's start.
            DoubleArray(raw.size) { i -> ((raw[i].timestamp - r.startMs) / 1000.0).coerceAtLeast(0.0) },
            // km/h straight from the fix; -1 when unknown.
            IntArray(raw.size) { i -> raw[i].speedMs?.let { Math.round(it * 3.6f) } ?: -1 },
            // Per point so the limit can change mid route; 0 = no limit known.
            // null when no point carried one.
            if (raw.any { it.speedLimitKmh != null }) {
                // Points without a limit get 0 so the array stays the same length as the points.
                IntArray(raw.size) { i -> raw[i].speedLimitKmh ?: 0 }
            } else null,
        )
        return Segment(
            key = "local:${r.id}", startMs = r.startMs,
            // An open track has no endMs; the last captured fix is the
            // "until" for the day so far.
            endMs = r.endMs ?: raw.lastOrNull()?.timestamp ?: r.startMs,
            distanceM = r.distanceMeters,
            movingMs = r.movingMs,
            steps = r.steps,
            mode = r.mode, points = pts, roundPoints = round,
            localRouteId = r.id,
            // Car body and paint for the player.
            body = car?.body?.name?.lowercase(), color = car?.paint?.name?.lowercase(),
            inProgress = r.endMs == null,
            timing = timing,
        )
    }

    /** A track shared in the circle, as a row. */
    fun sharedSegment(r: SharedRouteEntity): Segment {
        // A vehicle field that is not valid JSON leaves body and color null instead of failing the
        // whole row.
        val payload = r.vehicle?.let { runCatching { JSONObject(it) }.getOrNull() }
        val pts = SharedRoutePayload.decodePolyline(r.polyline).map { GeoPoint(it.first, it.second) }
        // The curve is only built from two or more points; a single point is kept as it is.
        val round = if (pts.size >= 2) RouteCurve(pts).points else pts
        return Segment(
            key = "shared:${r.shareId}", startMs = r.startMs, endMs = r.endMs,
            distanceM = r.distanceMeters, movingMs = r.movingMs, steps = r.steps,
            mode = r.mode, points = pts, roundPoints = round,
            localRouteId = null, timing = RoutePlayer.parseTiming(r.timing),
            body = payload?.optString("body"), color = payload?.optString("color"),
        )
    }

    private fun render(fit: Boolean) {
        // Clearing removes every overlay, including the player's, which is why attach() is called
        // again further down.
        map.overlays.clear()
        // Indices in `shown` are positions in `segments`, not in the filtered list. That keeps a
        // marker's number, its pen and the list row's swatch in step even when earlier tracks are
        // hidden.
        polylines.clear()
        // Tracks with a line and not hidden; while playing, only that one.
        val shown = segments.withIndex().filter { it.value.points.size >= 2 && (if (playingKey != null) it.value.key == playingKey else it.value.key !in hidden) }

        // A dashed connector from where one track ended to where the next began.
        val w = strokeForZoom(map.zoomLevelDouble)
        // Only neighbours that are both shown get a connector, so a hidden track is bridged over.
        // With fewer than two shown tracks, windowed(2) yields nothing.
        shown.windowed(2).forEach { (a, b) ->
            map.overlays.add(Polyline(map).apply {
                setPoints(listOf(a.value.points.last(), b.value.points.first()))
                outlinePaint.color = CONNECTOR_COLOR
                outlinePaint.strokeWidth = ctx.resources.displayMetrics.density * 1.5f
                // Fixed dash in pixels, not scaled with the line width.
                outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 14f), 0f)
                // Returning true marks the tap as handled by this overlay.
                setOnClickListener { _, _, _ -> true }
            })
        }

        shown.forEach { (i, s) ->
            val round = s.roundPoints
            // White casing under the line.
            val casing = Polyline(map).apply {
                setPoints(round)
                outlinePaint.color = Color.WHITE
                outlinePaint.strokeCap = Paint.Cap.ROUND
                outlinePaint.strokeJoin = Paint.Join.ROUND
                // Fixed extra above the zoom width.
                outlinePaint.strokeWidth = RouteStroke.casingExtra(ctx) + w
                setOnClickListener { _, _, _ -> true }
            }
            val line = Polyline(map).apply {
                setPoints(round)
                outlinePaint.color = lineColor()
                outlinePaint.strokeCap = Paint.Cap.ROUND
                outlinePaint.strokeJoin = Paint.Join.ROUND
                outlinePaint.strokeWidth = w
                // One pen per index (see penEffect).
                outlinePaint.pathEffect = penEffect(i, w)
                usePath(true)
                setOnClickListener { _, _, _ -> true }
            }
            polylines += Triple(line, casing, i)
            // The casing is added before the line, so the line is drawn on top and the white shows
            // only as a border.
            map.overlays.add(casing)
            map.overlays.add(line)
        }

        // End markers first, so the start markers are drawn on top.
        shown.forEach { (i, s) ->
            map.overlays.add(numberMarker(s.points.last(), i + 1, END_COLOR,
                "Fin tramo ${i + 1} · ${hhmm(s.endMs)}"))
        }
        shown.forEach { (i, s) ->
            map.overlays.add(numberMarker(s.points.first(), i + 1, START_COLOR,
                "Inicio tramo ${i + 1} · ${hhmm(s.startMs)}"))
        }

        renderSummary(shown.map { it.value })
        // Visibility follows the filtered list, while the text below chooses its wording from the
        // whole day.
        emptyText.visibility = if (segments.isEmpty()) View.VISIBLE else View.GONE
        // The day has tracks but none in this mode: say so.
        emptyText.text = when {
            allDaySegments.isNotEmpty() -> {
                val tipo = when (modeFilter) {
                    MODE_WALK -> "de paseo"; MODE_CAR -> "en coche"; MODE_BIKE -> "en bici"; else -> ""
                }
                "No hay rutas $tipo este día (hay ${allDaySegments.size} de otro tipo)."
            }
            person.key == ME -> "No hay rutas este día."
            else -> "${person.name} no tiene rutas este día (o no comparte su ubicación)."
        }

        // No refit while playing.
        if (fit && playingKey == null) fitTo(shown.flatMap { it.value.points })
        player.attach() // map rebuilt -> playback overlay follows
        map.invalidate()
    }

    /**
     * Frames the points with some margin once the map is laid out; a single
     * point gets a fixed zoom.
     */
    private fun fitTo(points: List<GeoPoint>) {
        if (points.isEmpty()) return
        map.post {
            // One point has no extent to frame, so it gets a fixed zoom instead.
            if (points.size == 1) {
                map.controller.setZoom(16.0)
                map.controller.setCenter(points[0])
                return@post
            }
            // The box is built inside post, once the map has its size. zoomToBoundingBox is called
            // with no animation and a 48 px border.
            val box = BoundingBox.fromGeoPointsSafe(points)
            // 15% of air to the edges.
            map.zoomToBoundingBox(box.increaseByScale(1.15f), false, 48)
        }
    }

    private fun renderSummary(visible: List<Segment>) {
        // The box only appears with two or more tracks in the current filter.
        checkAll.visibility = if (segments.size > 1) View.VISIBLE else View.GONE
        // The listener is detached while the box is set from code, so that change does not toggle
        // every track.
        checkAll.setOnCheckedChangeListener(null)
        checkAll.isChecked = segments.none { it.key in hidden }
        // If everything is visible, the box hides all; otherwise it shows all.
        checkAll.setOnCheckedChangeListener { _, _ ->
            if (segments.none { it.key in hidden }) hidden.addAll(segments.map { it.key }) else hidden.clear()
            adapter.notifyDataSetChanged()
            render(fit = false)
        }
        // In the calma shell the day and distance go to the shell's top bar.
        if (calma) {
            // substringBefore(' ') keeps the first word of the day label: "Hoy" stays as is, and
            // "Lunes 3 de marzo" becomes "Lunes".
            val km = visible.sumOf { it.distanceM } / 1000.0
            (fragment.activity as? HomeActivity)?.setBar(
                dayLabel.text.toString().substringBefore(' ').trimEnd(',') +
                    if (segments.isEmpty()) "" else String.format(Locale("es", "ES"), ", %.1f km", km),
                "Rutas · ${person.name}",
            )
        }
        // With no tracks in this filter, the summary row is blanked instead of showing "0 de 0".
        if (segments.isEmpty()) { summary.text = ""; return }
        val km = visible.sumOf { it.distanceM } / 1000.0
        // Tracks with no moving time count their full span. 0 ms moving from 10:00 to 10:20 adds
        // 20 minutes.
        val moving = visible.sumOf { it.movingMs.takeIf { ms -> ms > 0 } ?: (it.endMs - it.startMs) }
        summary.text = "${visible.size} de ${segments.size} tramos · " +
            "${String.format(Locale("es", "ES"), "%.1f km", km)} · ${duration(moving)} en movimiento"
    }

    // Marcador redondo con número, dibujado a la densidad del dispositivo.
    // `n` = número de tramo; `color` marca inicio (verde) o fin (rojo).
    private fun numberMarker(at: GeoPoint, n: Int, color: Int, title: String): Marker {
        val d = ctx.resources.displayMetrics.density
        // 26 dp square: at density 2 that is a 52 px bitmap.
        val s = (26 * d).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = s / 2f
        c.drawCircle(cx, cx, cx - d, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        c.drawCircle(cx, cx, cx - d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f * d; this.color = Color.WHITE
        })
        // ascent is negative, so subtracting half of descent+ascent moves the baseline down and
        // centres the digits on cx.
        c.drawText(n.toString(), cx, cx - (Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 13 * d; textAlign = Paint.Align.CENTER; isFakeBoldText = true; this.color = Color.WHITE
        }.let { it.descent() + it.ascent() }) / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 13 * d; textAlign = Paint.Align.CENTER; isFakeBoldText = true; this.color = Color.WHITE
        })
        return Marker(map).apply {
            position = at
            setAnchor(0.5f, 0.5f)
            icon = BitmapDrawable(ctx.resources, bmp)
            setTitle(title)
        }
    }

    /** Icon for the track's mode group. */
    private fun modeIcon(s: Segment): Int = when (modeGroup(s)) {
        MODE_CAR -> R.drawable.ms_directions_car
        MODE_BIKE -> R.drawable.ms_route
        else -> R.drawable.ms_footprint
    }

    /** Drops the leading emoji of each part of the line, keeping the words. */
    private fun stripEmoji(t: String): String =
        t.split(" · ").joinToString(" · ") { it.trimStart { c -> !c.isLetterOrDigit() } }

    private fun subtitleFor(s: Segment): String {
        val mode = when (s.mode) {
            "vehicle" -> "🚗 En coche"
            "walking" -> "🚶 Andando"
            "cycling" -> "🚴 En bici"
            "running" -> "🏃 Corriendo"
            // Unknown mode without steps is a plain route.
            else -> if (s.steps <= 0) "📍 Ruta" else "🚶 Andando"
        }
        return buildList {
            add(mode)
            // Spanish formatting uses a decimal comma: 3200 m reads "3,2 km".
            add(String.format(Locale("es", "ES"), "%.1f km", s.distanceM / 1000.0))
            add(duration(s.endMs - s.startMs))
            if (s.steps > 0) add("${s.steps} pasos")
        }.joinToString(" · ")
    }

    private fun hhmm(ms: Long) =
        Instant.ofEpochMilli(ms).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun duration(ms: Long): String {
        // Negative spans show as 0 min. 135 minutes reads "2 h 15 min".
        val min = (ms / 60_000).coerceAtLeast(0)
        return if (min < 60) "$min min" else "${min / 60} h ${min % 60} min"
    }

    /** Calma's primary color, or [LINE_COLOR] otherwise; read at render time. */
    private fun lineColor(): Int =
        if (LookStore.isCalma(ctx)) CalmaTheme.primary else LINE_COLOR

    /** Short line sample with the pen that this index uses on the map. */
    private fun penSample(n: Int): Drawable {
        val density = ctx.resources.displayMetrics.density
        val w = (34 * density).toInt()
        val h = (10 * density).toInt()
        // The sample uses the same pen function as the map, with the width as its unit, so the
        // dash pattern looks alike.
        val strokePx = 3.2f * density
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor()
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            strokeCap = Paint.Cap.ROUND
            pathEffect = penEffect(n, strokePx)
        }
        val path = Path().apply {
            // The path is inset by one stroke width so the round caps are not clipped at the
            // bitmap edges.
            moveTo(strokePx, h / 2f)
            lineTo(w - strokePx, h / 2f)
        }
        Canvas(bmp).drawPath(path, paint)
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Line width for the zoom, see [RouteStroke]. */
    private fun strokeForZoom(zoom: Double): Float =
        RouteStroke.forZoom(ctx, zoom)

    /** List of the day's tracks. */
    inner class SegmentsAdapter : RecyclerView.Adapter<SegmentsAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val check: CheckBox = v.findViewById(R.id.check)
            val number: TextView = v.findViewById(R.id.number)
            val title: TextView = v.findViewById(R.id.title)
            val subtitle: TextView = v.findViewById(R.id.subtitle)
            val play: ImageButton = v.findViewById(R.id.play)
        }

        override fun getItemCount() = segments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_route_segment, parent, false),
        )

        override fun onBindViewHolder(h: VH, position: Int) {
            val s = segments[position]
            val calma = LookStore.isCalma(ctx)
            // The row number is position + 1, the same number the map markers carry.
            h.number.text = (position + 1).toString()
            h.number.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(lineColor())
            }
            // Calma shell: card row, mono title with the time range, muted subtitle.
            if (calma && this@RoutesDayPanel.calma) {
                h.itemView.background = CalmaTheme.card(ctx, 20f)
                CalmaTheme.elevate(h.itemView, 1.5f)
                (h.itemView.layoutParams as? ViewGroup.MarginLayoutParams)
                    ?.let { it.leftMargin = CalmaTheme.dp(ctx, 16); it.rightMargin = CalmaTheme.dp(ctx, 16); it.topMargin = CalmaTheme.dp(ctx, 5); it.bottomMargin = CalmaTheme.dp(ctx, 5) }
                h.itemView.minimumHeight = CalmaTheme.dp(ctx, 64)
                // Primary-filled dot with the mode icon over it instead of the number.
                h.number.text = ""
                h.number.background = CalmaTheme.oval(CalmaTheme.primary)
                h.number.foreground = ctx.getDrawable(modeIcon(s))?.mutate()
                    ?.let { val w = CalmaTheme.dp(ctx, 5); InsetDrawable(it.apply { setTint(CalmaTheme.primaryFg) }, w) }
                h.title.setTextColor(CalmaTheme.fg)
                h.title.typeface = CalmaTheme.mono(ctx, true)
                h.title.textSize = 14.5f
                h.subtitle.setTextColor(CalmaTheme.mutedFg)
                h.subtitle.typeface = CalmaTheme.sans(ctx, 600)
                h.check.buttonTintList = ColorStateList.valueOf(CalmaTheme.primary)
                // Play button: a primary-filled circle, 36dp.
                h.play.setImageResource(R.drawable.ms_play_arrow)
                h.play.imageTintList = ColorStateList.valueOf(CalmaTheme.primaryFg)
                h.play.background = CalmaTheme.oval(CalmaTheme.primary)
                h.play.layoutParams = (h.play.layoutParams as ViewGroup.MarginLayoutParams).apply { width = CalmaTheme.dp(ctx, 36); height = CalmaTheme.dp(ctx, 36) }
                h.play.setPadding(CalmaTheme.dp(ctx, 6), CalmaTheme.dp(ctx, 6), CalmaTheme.dp(ctx, 6), CalmaTheme.dp(ctx, 6))
            } else if (calma) {
                // Calma look outside the calma shell.
                h.itemView.background = CalmaTheme.rounded(ctx, CalmaTheme.card, 18f, CalmaTheme.border)
                h.title.setTextColor(CalmaTheme.fg)
                h.subtitle.setTextColor(CalmaTheme.mutedFg)
                h.play.imageTintList = ColorStateList.valueOf(CalmaTheme.primary)
            }
            // The swatch uses the row position as the pen index. It matches the map because
            // render() takes its index from the same `segments` list.
            h.title.setCompoundDrawablesRelativeWithIntrinsicBounds(penSample(position), null, null, null)
            h.title.compoundDrawablePadding = (8 * ctx.resources.displayMetrics.density).toInt()
            h.title.text = if (s.inProgress)
                "${hhmm(s.startMs)} – En curso"
            else
                "${hhmm(s.startMs)} – ${hhmm(s.endMs)}"
            // The calma shell shows the mode icon, so the emoji goes.
            h.subtitle.text = subtitleFor(s).let { if (this@RoutesDayPanel.calma) stripEmoji(it) else it }

            // Recycled rows keep their old listener, so it is removed before setting the state
            // from `hidden`.
            h.check.setOnCheckedChangeListener(null)
            h.check.isChecked = s.key !in hidden
            h.check.setOnCheckedChangeListener { _, checked ->
                if (checked) hidden.remove(s.key) else hidden.add(s.key)
                render(fit = false)
            }
            // Tapping a row frames only that track; it does not change what is shown.
            h.itemView.setOnClickListener { fitTo(s.points) }
            // Nothing to play with a single point.
            h.play.visibility = if (s.points.size < 2) View.GONE else View.VISIBLE
            h.play.setOnClickListener {
                // playingKey must be set before render so only this track is drawn. Hiding the
                // list also turns on the back callback.
                playingKey = s.key
                setListVisible(false)
                render(fit = false)
                // Car look by mode, with a steps fallback when the mode is unknown.
                val car = s.mode == "vehicle" ||
                    (s.mode == null && s.steps == 0)
                // The car look here only applies with mode "vehicle", or a null mode with exactly
                // zero steps.
                player.open(RoutePlayer.Track(
                    s.points, s.startMs, s.endMs,
                    car, s.timing, s.body, s.color,
                ))
            }
            // Long press deletes one of my own tracks, only on this device.
            h.itemView.setOnLongClickListener {
                // Shared tracks have no local id, so a long press on them is not consumed and
                // shows no dialog.
                val id = s.localRouteId ?: return@setOnLongClickListener false
                AlertDialog.Builder(ctx)
                    .setTitle("¿Borrar el tramo ${position + 1}?")
                    .setMessage("Se borra de este móvil. Quien ya lo haya recibido lo conserva.")
                    .setPositiveButton("Borrar") { _, _ ->
                        scope.launch { ParkingRepository.get(ctx).deleteRoute(id) }
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
                true
            }
        }
    }

    companion object {
        /**
         * Sentinel key for "Yo"; it must not equal any user or device id used as a person key.
         */
        private const val ME = "__me__"
        // The show-everything mode chip. No grouping path ever matches it,
        // so it is special-cased.
        private const val MODE_ALL = "all"
        private const val MODE_WALK = "walk"
        private const val MODE_CAR = "vehicle"
        private const val MODE_BIKE = "cycling"

        private val LINE_COLOR = Color.parseColor("#1976D2")
        // The dotted connector reads greyer and thinner than the
        // trail: it is not a track, it is a gap in the record.
        private val CONNECTOR_COLOR = Color.parseColor("#90A4AE")

        // Inicio (primer punto) y fin (último) del tramo: verde y rojo,
        // distintos del azul del trazo.
        private val START_COLOR = Color.parseColor("#43A047")
        private val END_COLOR = Color.parseColor("#E53935")

        /**
         * Four pens by index. The dashes are in line widths, so they scale
         * with the line's thickness.
         */
        fun penEffect(index: Int, w: Float): PathEffect? = when (index % 4) {
            // With w = 6 px this is 18 px on and 12 px off.
            1 -> DashPathEffect(floatArrayOf(3f * w, 2f * w), 0f) // dash
            // A 0.1 px dash with round caps is drawn as a round dot one line width across, set 2w
            // apart.
            2 -> DashPathEffect(floatArrayOf(0.1f, 2f * w), 0f) // dots (with round caps)
            // One long dash and one dot per cycle, 3w + 1.5w + 0.1 + 1.5w long.
            3 -> DashPathEffect(floatArrayOf(3f * w, 1.5f * w, 0.1f, 1.5f * w), 0f) // dash-dot
            else -> null // plain line
        }
    }
}
