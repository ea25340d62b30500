package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vista 3D de un trayecto: el recorrido sobre un plano inclinado con perspectiva, el tramo ya
 * hecho resaltado hasta la posición [tau] del reproductor. Arrastrar gira la cámara.
 */
class Route3DActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (track, tau) = pending ?: run { finish(); return }
        title = if (track.vehicle) "Trayecto en coche · 3D" else "Recorrido · 3D"
        setContentView(TrackView(this, track, tau))
    }

    private class TrackView(ctx: Context, track: RoutePlayer.Track, tau: Double) : View(ctx) {
        private val xs: DoubleArray
        private val ys: DoubleArray
        private val doneIdx: Int
        private var yaw = 0.0
        private var lastX = 0f
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 57, 53) }
        private val grid = Paint().apply { color = Color.rgb(200, 210, 220); strokeWidth = 2f }

        init {
            val p = track.points
            val lat0 = p.first().latitude; val lng0 = p.first().longitude
            val k = cos(Math.toRadians(lat0))
            xs = DoubleArray(p.size) { (p[it].longitude - lng0) * 111_320.0 * k }
            ys = DoubleArray(p.size) { (p[it].latitude - lat0) * 111_320.0 }
            // Point reached at tau: by the recorded times, else in proportion to the track's duration.
            val t = track.timing?.t?.takeIf { it.size == p.size }
            val dur = maxOf(1.0, (track.endMs - track.startMs) / 1000.0)
            doneIdx = if (t != null) t.indexOfLast { it <= tau }.coerceAtLeast(0)
                else ((tau / dur) * (p.size - 1)).toInt().coerceIn(0, p.size - 1)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_MOVE) { yaw += (e.x - lastX) / 200.0; invalidate() }
            lastX = e.x
            return true
        }

        override fun onDraw(c: Canvas) {
            c.drawColor(Color.rgb(236, 242, 248))
            val cx = (xs.average()); val cy = (ys.average())
            val span = maxOf(50.0, (xs.maxOrNull() ?: 0.0) - (xs.minOrNull() ?: 0.0), (ys.maxOrNull() ?: 0.0) - (ys.minOrNull() ?: 0.0))
            fun project(x: Double, y: Double): Pair<Float, Float> {
                val rx = (x - cx) * cos(yaw) - (y - cy) * sin(yaw)
                val ry = (x - cx) * sin(yaw) + (y - cy) * cos(yaw)
                // The plane is tilted 60°: depth shrinks the far side towards the horizon.
                val depth = 1.0 + (ry / span + 0.5) * 1.2
                val s = width * 0.8 / span / depth
                return (width / 2 + rx * s).toFloat() to (height * 0.65 - ry * s * 0.5).toFloat()
            }
            for (g in -5..5) {
                val (ax, ay) = project(cx + g * span / 10, cy - span / 2); val (bx, by) = project(cx + g * span / 10, cy + span / 2)
                c.drawLine(ax, ay, bx, by, grid)
            }
            fun path(from: Int, to: Int) = Path().apply {
                for (i in from..to) { val (x, y) = project(xs[i], ys[i]); if (i == from) moveTo(x, y) else lineTo(x, y) }
            }
            line.color = Color.rgb(144, 164, 174); c.drawPath(path(0, xs.size - 1), line)
            line.color = Color.rgb(25, 118, 210); c.drawPath(path(0, doneIdx), line)
            val (px, py) = project(xs[doneIdx], ys[doneIdx])
            c.drawCircle(px, py, 14f, dot)
        }
    }

    companion object {
        /** The track is held here: it is not parcelable and only this process shows it. */
        private var pending: Pair<RoutePlayer.Track, Double>? = null

        fun open(ctx: Context, track: RoutePlayer.Track, tau: Double) {
            pending = track to tau
            ctx.startActivity(Intent(ctx, Route3DActivity::class.java))
        }
    }
}
