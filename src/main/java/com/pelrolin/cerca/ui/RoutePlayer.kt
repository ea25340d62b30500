/*
 * Plays a recorded route back on an osmdroid map and can export it as a shareable MP4. open builds
 * cumulative distances and a non-decreasing per-point time table. A Choreographer frame callback
 * then advances the playback time tau by real elapsed time multiplied by the chosen speed, and
 * draw interpolates the position, speed, heading and day/night state to update the trail, moving
 * marker, speed label and control bar. The frame callbacks, touch and seek listeners and the
 * buttons all share tau, idx, follow and the overlays. Most entry points return early while no
 * track is open. The speed multiplier, stop skipping and the limit warning are kept in
 * SharedPreferences.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelrolin.cerca.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Reproductor de un trayecto grabado sobre el mapa: mueve el vehículo o el caminante por la
 * línea con los tiempos reales (o repartidos por distancia si no los hay), muestra la
 * velocidad y, si hay límites, avisa de los excesos. También exporta el recorrido a vídeo.
 */
class RoutePlayer(
    private val ctx: Context,
    private val map: MapView,
    private val bar: View,
    private val onClose: () -> Unit,
) {

    /**
     * Per-point timing: t holds seconds from the start, sp holds speeds where a negative entry
     * means none, and lim holds limits where 0 or less means none. Each array is used only when
     * its length equals the point count.
     */
    class Timing(val t: DoubleArray, val sp: IntArray?, val lim: IntArray?)

    /** Un trayecto listo para reproducir. */
    class Track(
        val points: List<GeoPoint>,     // puntos del recorrido
        val startMs: Long,
        val endMs: Long,
        val vehicle: Boolean,
        val timing: Timing?,            // timing del movimiento: t por punto, sp y lim opcionales
        val body: String? = null,
        val color: String? = null,
    )

    /**
     * Stores the keys "mult", "skip" and "limit" so the player's settings survive between
     * openings.
     */
    private val prefs = ctx.getSharedPreferences("cerca_player", android.content.Context.MODE_PRIVATE)
    private val density = ctx.resources.displayMetrics.density
    private val zone = ZoneId.systemDefault()

    private var track: Track? = null
    private var trail: Polyline? = null
    private var mover: Marker? = null
    private var label: Marker? = null

    /**
     * The route curve and its point list drive the position and the trail whenever this is
     * non-null; otherwise draw interpolates straight between the raw points.
     */
    private var curve: RouteCurve? = null
    private lateinit var dist: DoubleArray     // metros recorridos al llegar a cada punto
    private lateinit var times: DoubleArray    // segundos desde el inicio por punto (no decrecientes)
    /**
     * Never below 1 s, so tau / duration and the seek arithmetic always have a non-zero divisor.
     */
    private var duration = 1.0
    private var avgKmh = 0.0
    private var real = false                   // ¿hay tiempos reales por punto?
    private var idx = 0                        // cursor del tramo actual

    // Reproducción
    private var mult = prefs.getInt("mult", 4)
    /**
     * Current playback position in route seconds, kept between 0 and duration.
     */
    private var tau = 0.0
    private var playing = false
    private var lastFrameNs = 0L
    /**
     * Smoothed compass heading in degrees; it stays null until the marker has moved far enough to
     * give a direction. lastHeading keeps a copy for the celebration sprite.
     */
    private var heading: Double? = null
    private var lastHeading: Double? = null
    /**
     * Cache key for the label bitmap; it is cleared to "" so the next draw rebuilds the pill.
     */
    private var lastIconKey = ""
    /**
     * Last applied night state; null forces the next draw to reapply the map style and the vehicle
     * sprite.
     */
    private var night: Boolean? = null
    /**
     * Wall-clock end of the walker celebration in ms; 0 means no celebration is running.
     */
    private var partyUntil = 0L

    // Cámara
    private var follow = true
    /**
     * Follow state captured at ACTION_DOWN, so a second finger can undo a follow cancel made by
     * the first finger's drag.
     */
    private var followAtDown = true
    private var multiTouch = false
    private var touchX = 0f
    private var touchY = 0f
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Last drawn position, used to recenter after a gesture and when the map is first shown.
     */
    private var lastPos: GeoPoint? = null

    private var making: Job? = null
    /**
     * Main-dispatcher scope with a SupervisorJob, so a failing video job does not cancel the scope
     * for later exports.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob()
    )

    private val recordBtn: ImageButton = bar.findViewById(R.id.play_record)
    private val light = bar.findViewById<ImageButton>(R.id.play_light)
        .also { it.setOnClickListener { MapLight.cycle(ctx) } }
        .also { it.setImageResource(MapLight.mode(ctx).icon) }
    /**
     * Registered with MapLight in open and removed in close; it clears night so the next draw
     * reapplies the style.
     */
    private val onLight = {
        night = null   // fuerza repintar con la nueva preferencia
        paintLight()
        draw()
    }
    private val toggle = bar.findViewById<ImageButton>(R.id.play_toggle)
    private val clock = bar.findViewById<TextView>(R.id.play_clock)
    private val elapsed = bar.findViewById<TextView>(R.id.play_elapsed)
    private val kmhText = bar.findViewById<TextView>(R.id.play_kmh)
    private val kmhUnit = bar.findViewById<TextView>(R.id.play_kmh_unit)
    private val seek = bar.findViewById<SeekBar>(R.id.play_seek)
    private val mults = bar.findViewById<ChipGroup>(R.id.play_mults)
    private val skip = bar.findViewById<CheckBox>(R.id.play_skip)
    private val limit = bar.findViewById<CheckBox>(R.id.play_limit)
    private val note = bar.findViewById<TextView>(R.id.play_note)
    /**
     * The follow button sits in the bar's parent, not in the bar itself.
     */
    private val followBtn = (bar.parent as View).findViewById<View>(R.id.play_follow)

    /**
     * Capping dt at 0.25 s stops a stalled frame from jumping the playback. For example, a 16.7 ms
     * frame at x4 advances tau by about 0.067 s.
     */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(now: Long) {
            if (!playing) return
            val dt = min(0.25, (now - lastFrameNs) / 1e9)
            lastFrameNs = now
            tau += dt * mult
            // Saltar paradas: un tramo de más de 4 s con menos de 5 m recorridos se pasa de golpe.
            if (skip.isChecked) {
                val i = indexAt(tau)
                if (i < times.size - 1 && times[i + 1] - times[i] > 4.0 &&
                    dist[i + 1] - dist[i] < 5.0) {
                    tau = times[i + 1]
                }
            }
            // Reaching the end stops playback and starts the walker celebration; celebrate does
            // nothing for vehicles.
            if (tau >= duration) {
                tau = duration
                setPlaying(false)
                celebrate()
                return
            }
            draw()
            // The callback reposts itself only while playing is true, so setPlaying(false) stops
            // the loop.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        mults.removeAllViews()
        // The chip whose value matches the saved multiplier starts checked; tapping a chip changes
        // the speed immediately and saves it.
        for (m in listOf(1, 2, 4, 5, 10, 20, 50)) {
            mults.addView(Chip(ctx).apply {
                text = "x$m"
                isCheckable = true
                isChecked = m == mult
                setEnsureMinTouchTargetSize(false)
                setOnClickListener {
                    mult = m
                    prefs.edit().putInt("mult", m).apply()
                }
            })
        }
        skip.isChecked = prefs.getBoolean("skip", false)
        limit.isChecked = prefs.getBoolean("limit", false)
        skip.setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("skip", on).apply() }
        // Redraws so the label and the speed colour reflect the warning at once, even while
        // paused.
        limit.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("limit", on).apply()
            draw()
        }
        toggle.setOnClickListener { setPlaying(!playing) }
        bar.findViewById<ImageButton>(R.id.play_close).setOnClickListener { close() }
        recordBtn.setOnClickListener { askVideoSpeed() }
        // Pauses playback and hands the current tau to the 3D view so it starts at the same
        // moment.
        bar.findViewById<ImageButton>(R.id.play_3d).setOnClickListener {
            val tr = track ?: return@setOnClickListener
            setPlaying(false)
            Route3DActivity.open(ctx, tr, tau)
        }
        // Arrastrar con un dedo deja de seguir; el gesto de dos dedos no lo cancela
        map.setOnTouchListener { _, e ->
            if (track != null) {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        touchX = e.x
                        touchY = e.y
                        followAtDown = follow
                        multiTouch = false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Posted so it runs after the map has handled the gesture. While following
                        // and paused, this snaps back to the last position.
                        if (follow && !playing) map.post { lastPos?.let { centerOn(it) } }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (follow && !multiTouch && e.pointerCount == 1 &&
                            (abs(e.x - touchX) > slop || abs(e.y - touchY) > slop)) {
                            setFollow(false)
                        }
                    }
                    // A pinch begins with one finger that may already have cancelled follow. If
                    // follow was on at ACTION_DOWN, the second finger restores it.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        multiTouch = true
                        if (followAtDown && !follow) setFollow(true)
                    }
                }
            }
            false
        }
        followBtn.setOnClickListener { setFollow(true) }
        // Progress runs from 0 to 1000 as a fraction of duration. For example, p=500 with a
        // duration of 600 s gives tau=300. draw sets progress with fromUser false, so it does not
        // feed back here.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                if (fromUser) {
                    tau = p / 1000.0 * duration
                    setFollow(true)
                }
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    // Celebración al llegar: el caminante salta sobre el marcador unos segundos
    private val party = object : Choreographer.FrameCallback {
        // Runs a hop animation on an 840 ms wall-clock cycle, facing left when the last heading
        // was past 180°. It ends as soon as playback resumes or partyUntil has passed.
        override fun doFrame(now: Long) {
            val m = mover ?: return
            if (track == null) return
            val left = System.currentTimeMillis()
            if (playing || left > partyUntil) {
                partyUntil = 0L
                draw()              // vuelve al marcador parado
                return
            }
            val phase = (left % 840) / 840f
            val facingLeft = (lastHeading ?: 90.0) > 180
            m.setIcon(BitmapDrawable(ctx.resources,
                VehicleSprites.celebrate(phase, facingLeft, density)))
            map.invalidate()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun paintLight() {
        light.setImageResource(MapLight.mode(ctx).icon)
    }

    fun isOpen() = track != null

    fun open(tr: Track) {
        // close(false) clears any previous route without calling onClose. A track with fewer than
        // 2 points is rejected after that clearing, so nothing stays open.
        close(false)
        if (tr.points.size < 2) return
        track = tr

        // Distancia acumulada por punto y curva del recorrido.
        val p = tr.points
        dist = DoubleArray(p.size)
        // Cumulative metres. For example, legs of 10 m and 15 m give [0, 10, 25].
        for (i in 1 until p.size) dist[i] = dist[i - 1] + p[i - 1].distanceToAsDouble(p[i])
        curve = RouteCurve(p)

        // Con timing de un valor por punto se usan sus tiempos (forzados a no decrecer); si no,
        // la duración total se reparte en proporción a la distancia recorrida.
        val tm = tr.timing?.takeIf { it.t.size == p.size }
        real = tm != null
        if (tm != null) {
            val adjusted = DoubleArray(p.size) { tm.t[it] }
            // Clamps backward steps, so t=[0,5,4,9] becomes [0,5,5,9]; indexAt needs this
            // ordering.
            for (i in 1 until adjusted.size) if (adjusted[i] < adjusted[i - 1]) adjusted[i] = adjusted[i - 1]
            times = adjusted
        } else {
            // For example, a 3600 s trip spreads time by distance, so a point at 25% of the
            // distance gets 900 s. With zero total distance every time is 0, and duration clamps
            // to 1.
            val total = max(1.0, (tr.endMs - tr.startMs) / 1000.0)
            times = DoubleArray(p.size) { i -> if (dist[p.size - 1] > 0) dist[i] * total / dist[p.size - 1] else 0.0 }
        }
        duration = max(1.0, times[p.size - 1])
        // For example, 12,000 m over 1,200 s is 10 m/s, which is 36 km/h. This figure is shown
        // when there are no real times.
        avgKmh = (dist[p.size - 1] / duration) * 3.6

        tau = 0.0
        idx = 0
        lastIconKey = ""
        heading = null
        night = null
        lastPos = null
        // Does not redraw yet, because the overlays are attached below before the first draw.
        setFollow(true, redraw = false)
        MapLight.addListener(onLight)

        // The limit checkbox appears only for a vehicle with real timing and a limit array; draw
        // still checks that array's length.
        limit.visibility = if (tr.vehicle && tm != null && tm.lim != null) View.VISIBLE else View.GONE
        note.visibility = if (!real) View.VISIBLE else View.GONE
        // Sin tiempos reales la cifra es la media del viaje
        kmhUnit.text = if (real) "km/h" else "km/h (media)"

        bar.visibility = View.VISIBLE
        attach()
        // Posted so the map has its size before zooming and centering.
        map.post {
            map.controller.setZoom(16.0)
            centerOn(lastPos ?: tr.points.first())
        }
        draw()
        // arranca solo al medio segundo si sigue abierto el mismo trayecto
        map.postDelayed({ if (track === tr) setPlaying(true) }, 500)
    }

    /** Añade (o vuelve a poner encima) la estela, el marcador y la etiqueta en el mapa. */
    fun attach() {
        // Overlays are reused if they exist. Removing and re-adding them puts the trail, marker
        // and label on top in that order. Their click listeners return true to consume taps.
        val tr = track ?: return
        val tr_ = trail ?: Polyline(map).also {
            it.outlinePaint.color = Color.parseColor("#0D47A1")
            it.outlinePaint.strokeWidth = 4.5f * density
            it.outlinePaint.strokeCap = Paint.Cap.ROUND
            it.outlinePaint.strokeJoin = Paint.Join.ROUND
            it.setOnClickListener { _, _, _ -> true }
            trail = it
        }
        val ov = mover ?: Marker(map).also {
            it.setInfoWindow(null)
            it.setOnMarkerClickListener { _, _ -> true }
            it.setAnchor(0.5f, 0.5f)
            it.isFlat = true
            it.position = tr.points.first()
            // Only a vehicle gets its icon here; the walker sprite is set by each draw.
            if (tr.vehicle) {
                it.icon = BitmapDrawable(ctx.resources,
                    VehicleSprites.vehicle(VehicleSprites.body(tr.body),
                        VehicleSprites.paint(tr.color), density))
            }
            mover = it
        }
        val lb = label ?: Marker(map).also {
            it.setInfoWindow(null)
            it.setOnMarkerClickListener { _, _ -> true }
            it.position = tr.points.first()
            label = it
        }
        map.overlays.remove(tr_)
        map.overlays.remove(ov)
        map.overlays.remove(lb)
        map.overlays.add(tr_)
        map.overlays.add(ov)
        map.overlays.add(lb)
        map.invalidate()
    }

    fun close(notify: Boolean = true) {
        // Does nothing when no route is open, so onClose is not called twice. It cancels any video
        // in progress and resets the map style, offset and bar.
        if (track == null) return
        making?.cancel()
        setPlaying(false)
        partyUntil = 0L
        Choreographer.getInstance().removeFrameCallback(party)
        trail?.let { map.overlays.remove(it) }
        mover?.let { map.overlays.remove(it) }
        label?.let { map.overlays.remove(it) }
        trail = null; mover = null; label = null
        track = null
        MapLight.removeListener(onLight)
        MapLight.applyToMap(map, false)
        bar.visibility = View.GONE
        followBtn.visibility = View.GONE
        map.setMapCenterOffset(0, 0)
        map.invalidate()
        if (notify) onClose()
    }

    // ---- Reproducción

    private fun celebrate() {
        // Only the walker celebrates, for 3.6 s. Removing before posting keeps a single callback
        // registered.
        val tr = track ?: return
        if (tr.vehicle) return  // el coche no salta
        partyUntil = System.currentTimeMillis() + 3600
        Choreographer.getInstance().removeFrameCallback(party)
        Choreographer.getInstance().postFrameCallback(party)
    }

    /**
     * Removes the frame callback before reposting so two loops never run at once. Resetting
     * lastFrameNs keeps the first dt small, and playing again at the end rewinds to 0.
     */
    private fun setPlaying(on: Boolean) {
        playing = on
        if (on) {
            partyUntil = 0L
            Choreographer.getInstance().removeFrameCallback(party)
        }
        toggle.setImageResource(if (on) R.drawable.ic_pause else R.drawable.ic_play_arrow)
        Choreographer.getInstance().removeFrameCallback(frame)
        if (on) {
            setFollow(true, redraw = false)
            if (tau >= duration) tau = 0.0
            lastFrameNs = System.nanoTime()
            Choreographer.getInstance().postFrameCallback(frame)
        }
        draw()
    }

    /** Tramo actual para el tiempo [t], avanzando el cursor idx. */
    private fun indexAt(t: Double): Int {
        val n = times.size
        // salto atrás o cursor fuera de rango: reiniciar
        if (idx >= n - 1 || times[idx] > t) idx = 0
        while (idx < n - 2 && times[idx + 1] <= t) idx++
        return idx
    }

    /** Velocidad en el tramo i: la del GPS interpolada, la del propio tramo o la media del viaje. */
    private fun kmhAt(i: Int, f: Double): Double {
        if (!real) return avgKmh
        val sp = track?.timing?.sp?.takeIf { it.size == times.size }
        fun segKmh(): Double {
            val dt = times[i + 1] - times[i]
            return if (dt > 0) 3.6 * ((dist[i + 1] - dist[i]) / dt) else 0.0
        }
        val a = if (sp != null && sp[i] >= 0) sp[i].toDouble() else segKmh()
        val b = if (sp != null && sp[i + 1] >= 0) sp[i + 1].toDouble() else a
        return (b - a) * f + a
    }

    private fun draw() {
        val tr = track ?: return
        val p = tr.points
        val i = indexAt(tau)
        val j = min(i + 1, p.size - 1)
        val span = times[j] - times[i]
        // f is 0 when two points share a time, which avoids a division by zero.
        val f = if (span > 0) ((tau - times[i]) / span).coerceIn(0.0, 1.0) else 0.0
        val total = max(1.0, dist[p.size - 1])

        val dNow = dist[i] + (dist[j] - dist[i]) * f
        val cv = curve
        // Looks up the curve at the travelled fraction of the total distance, giving a position
        // and a vertex index. Without a curve it interpolates linearly and uses i.
        val (pos, curIdx) = cv?.at(dNow / total)
            ?: (GeoPoint(p[i].latitude + (p[j].latitude - p[i].latitude) * f,
                p[i].longitude + (p[j].longitude - p[i].longitude) * f) to i)
        // A point 8 m further on gives the direction of travel for the heading.
        val ahead = cv?.at((dNow + 8.0) / total)?.first ?: p[j]
        // The index is clamped to n-2 because kmhAt reads entries i and i+1.
        val kmh = kmhAt(min(i, p.size - 2), f).roundToInt().coerceAtLeast(0)
        val lim = tr.timing?.lim?.takeIf { it.size == p.size }?.get(i) ?: 0
        // Over the limit only when the checkbox is both checked and shown and the point has a
        // positive limit. For example, 58 km/h against 50 counts as over.
        val over = limit.isChecked && limit.visibility == View.VISIBLE && lim > 0 && kmh > lim

        // estela recorrida: arranca en los vértices consumidos de la curva y añade el paso actual
        val trailPts = cv?.let {
            val pp = it.points ?: p
            pp.subList(0, curIdx + 1) + pos
        } ?: (p.subList(0, curIdx + 1) + pos)
        trail?.setPoints(trailPts)

        // orientación hacia donde va
        val dLat = ahead.latitude - pos.latitude
        // Scaling longitude by cos(latitude) makes east-west and north-south degrees comparable.
        // Heading 0 is north and 90 is east.
        val dLng = (ahead.longitude - pos.longitude) * cos(Math.toRadians(pos.latitude))
        // Below this movement the previous heading is kept, so a stopped marker does not spin.
        if (abs(dLat) + abs(dLng) > 1e-7) {
            val target = (Math.toDegrees(atan2(dLng, dLat)) + 360) % 360
            val h = heading
            heading = if (h == null) target else {
                // For example, h=350 and target=10 give delta=20, so the new heading is 357. Each
                // frame moves 35% of the way.
                val delta = (target - h + 540) % 360 - 180  // camino angular más corto
                (h + delta * 0.35 + 360) % 360
            }
        }

        // noche en el momento y el lugar del recorrido; el coche cambia de sprite con ello
        val isNight = MapLight.isNight(ctx, pos.latitude, pos.longitude,
            tr.startMs + (tau * 1000).toLong())
        // The map style and sprite are rebuilt only when day/night flips, not on every frame.
        if (night != isNight) {
            night = isNight
            MapLight.applyToMap(map, isNight)
            if (tr.vehicle) mover?.let { m ->
                m.icon = BitmapDrawable(ctx.resources,
                    VehicleSprites.vehicle(VehicleSprites.body(tr.body),
                        VehicleSprites.paint(tr.color), density, isNight))
            }
        }

        mover?.let { m ->
            m.position = pos
            if (tr.vehicle) {
                m.rotation = -(heading ?: 0.0).toFloat()
            } else {
                // fase del paso según la distancia recorrida; parado no mueve las piernas
                val speed = if (kmh > 1) {
                    val span = dist[i] + (dist[j] - dist[i]) * f
                    span.toFloat() / 1.4f
                } else 0f
                lastHeading = heading
                // durante la celebración no se pisa su sprite
                if (partyUntil == 0L) m.icon = BitmapDrawable(ctx.resources,
                    VehicleSprites.walker(speed, (heading ?: 90.0) > 180, density))
            }
        }
        label?.let { lb ->
            lb.position = pos
            // The pill bitmap is rebuilt only when the speed, the over state or the limit changes.
            val key = "$kmh|$over|$lim"
            if (key != lastIconKey) {
                lastIconKey = key
                lb.icon = BitmapDrawable(ctx.resources, speedPill(
                    "$kmh km/h" + if (over) " · límite $lim" else "",
                    strike = over))
            }
            // la etiqueta se separa ~34 dp del punto; con vehículo, según el rumbo
            val icon = lb.icon as BitmapDrawable
            val bm = icon.bitmap
            val (ox, oy) = if (tr.vehicle) {
                val r = Math.toRadians(heading ?: 0.0)
                val bx = -sin(r); val by = cos(r)
                val d = 34 * density + (abs(bx) * bm.width) / 2 + (abs(by) * bm.height) / 2
                bx * d to by * d
            } else 0.0 to (34 * density).toDouble()
            lb.setAnchor((0.5 - ox / bm.width).toFloat(), (0.5 - oy / bm.height).toFloat())
        }

        kmhText.text = "$kmh"
        kmhText.setTextColor(Color.parseColor(if (over) "#C62828" else "#1565C0"))
        clock.text = Instant.ofEpochMilli(tr.startMs + (tau * 1000).toLong())
            .atZone(zone).format(CLOCK)
        elapsed.text = "${mmss(tau)} / ${mmss(duration)}"
        // Written in thousandths to match the seek bar's range.
        seek.progress = (tau / duration * 1000).roundToInt()

        lastPos = pos
        if (follow) centerOn(pos)
        map.invalidate()
    }

    // ---- Cámara

    private fun setFollow(on: Boolean, redraw: Boolean = true) {
        // The follow button shows only while a route is open and not being followed. stopPanning
        // halts any fling before the camera resumes following.
        follow = on
        followBtn.visibility = if (!on && track != null) View.VISIBLE else View.GONE
        if (on) {
            map.controller.stopPanning()
            if (redraw) draw()
        }
    }

    /**
     * For example, with a 2000 px map and the bar top at 1400, offsetY = (1400 - 2000) / 2 = -300.
     * Before the bar is laid out, the full map height gives 0.
     */
    private fun centerOn(p: GeoPoint) {
        // Centra el vehículo en el hueco visible (por encima de la barra), no en el mapa entero
        val centerY = if (bar.visibility == View.VISIBLE && bar.height > 0 &&
            bar.top in 1 until map.height) bar.top else map.height
        val offsetY = (centerY - map.height) / 2
        // The offset is set only when it changes.
        if (map.mapCenterOffsetY != offsetY || map.mapCenterOffsetX != 0)
            map.setMapCenterOffset(0, offsetY)
        // Cancela la animación en curso antes de recentrar
        if (map.isAnimating) map.controller.stopAnimation(true)
        map.controller.setCenter(p)
    }

    // ---- Vídeo

    private fun askVideoSpeed() {
        // The menu is ignored while a video is already being made.
        val tr = track ?: return
        if (making?.isActive == true) return
        // velocidades que dan un vídeo de 90 s como mucho; si ninguna basta, la mínima que
        // lo consigue (al menos x100)
        var speeds = listOf(4, 10, 20, 50, 100).filter { duration / it <= 90.0 }
        if (speeds.isEmpty()) speeds = listOf(Math.max(100, Math.ceil(duration / 90.0).toInt()))
        val items = speeds.map { s -> "x$s · vídeo de ${mmss(duration / s)}" }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Vídeo del trayecto")
            .setItems(items.toTypedArray()) { _, i -> makeVideo(tr, speeds[i]) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Pauses playback and shows a non-cancelable progress dialog whose button cancels the job. It
     * empties the cache folder of earlier videos and names the file after the route's start time.
     */
    private fun makeVideo(tr: Track, speed: Int) {
        setPlaying(false)
        val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), 0)
        }
        val dlg = MaterialAlertDialogBuilder(ctx)
            .setTitle("Preparando el vídeo…")
            .setView(progress)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { _, _ -> making?.cancel() }
            .show()

        val dir = java.io.File(ctx.cacheDir, "route_videos").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = java.io.File(dir, "trayecto-${Instant.ofEpochMilli(tr.startMs).atZone(zone).format(FILE_DATE)}.mp4")

        making = scope.launch {
            val res = runCatching {
                RouteVideoMaker(ctx, tr, speed, MapLayerHelper.currentTileSource(ctx))
                    .make(out) { msg, frac -> scope.launch { dlg.setTitle(msg); progress.progress = (frac * 1000).roundToInt() } }
            }
            // runCatching also catches cancellation, so the dialog is dismissed on success,
            // failure and cancel alike, and no toast appears for a cancel.
            dlg.dismiss()
            res.onSuccess { share(it) }
            res.onFailure { if (it !is CancellationException)
                Toast.makeText(ctx, "No se pudo hacer el vídeo: ${it.message ?: it.javaClass.simpleName}",
                    Toast.LENGTH_LONG).show() }
        }
    }

    private fun share(file: java.io.File) {
        // The authority must match a FileProvider declared for this package. The read grant lets
        // the receiving app open the URI.
        val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is added because ctx is started from as a plain Context.
        ctx.startActivity(android.content.Intent.createChooser(intent, "Compartir trayecto")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ---- Utilidades de pintado

    /** Píldora con la velocidad; [strike] = avisador de exceso de límite activado. */
    private fun speedPill(text: String, strike: Boolean): Bitmap {
        // The width is the text plus 16 dp of padding and 2 px of margin, and the h/2 radius makes
        // a capsule. The baseline is centred using ascent and descent. strike only switches the
        // background to red.
        val d = density
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 12 * d; isFakeBoldText = true; textAlign = Paint.Align.CENTER
        }
        val w = tp.measureText(text) + 16 * d
        val h = 20 * d
        val bmp = Bitmap.createBitmap(w.toInt() + 2, h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(if (strike) "#C62828" else "#0D47A1") }
        c.drawRoundRect(RectF(1f, 0f, w + 1f, h), h / 2, h / 2, bg)
        c.drawText(text, w / 2 + 1f, h / 2 - (tp.descent() + tp.ascent()) / 2, tp)
        return bmp
    }

    /**
     * Truncates to whole seconds and does not roll into hours, so 125.9 gives "2:05" and 3725
     * gives "62:05".
     */
    private fun mmss(s: Double): String {
        val t = s.toInt()
        return "${t / 60}:${(t % 60).toString().padStart(2, '0')}"
    }

    companion object {
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm")

        /** Parsea el timing en JSON ({"t":[...],"sp"?,"lim"?}); null si falta o no es válido. */
        fun parseTiming(json: String?): Timing? {
            if (json == null) return null
            return runCatching {
                val o = JSONObject(json)
                val ta = o.getJSONArray("t")
                val sp = o.optJSONArray("sp")
                val lim = o.optJSONArray("lim")
                Timing(
                    DoubleArray(ta.length()) { ta.getDouble(it) },
                    sp?.let { a -> IntArray(a.length()) { a.getInt(it) } },
                    lim?.let { a -> IntArray(a.length()) { a.getInt(it) } },
                )
            }.getOrNull()
        }
    }
}
