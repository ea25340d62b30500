/*
 * Turns a recorded route into a silent H.264 MP4 in which the map scrolls to keep the moving
 * marker centred, and playback runs at `speed` times real time. Construction projects every point
 * to zoom-16 Web Mercator pixels and builds cumulative distances and per-point timestamps. `make`
 * then prefetches the tiles the camera will pass, and for each frame calls `drawFrame`, converts
 * the result with `writeYuv` and feeds `MediaCodec`, whose output goes to `MediaMuxer`. `posAt`
 * maps a track time to a segment and position, which `drawFrame` and `kmhAt` both use. `tileCache`
 * is filled before any frame is drawn, and `heading` carries the smoothed direction from frame to
 * frame, so frames must be drawn in order.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Renderiza el recorrido como vídeo MP4/H.264: el mapa sigue al coche y todo
 * avanza más deprisa de lo real. Cada fotograma se dibuja sobre un canvas
 * (mapa en mosaico a zoom 16, trazado recorrido, coche o persona según
 * marcha, y reloj en hora real + velocidad), se codifica a H.264 y se graba
 * con [MediaMuxer] sin pista de audio.
 */
class RouteVideoMaker(
    private val ctx: Context,
    private val track: RoutePlayer.Track,
    private val speed: Int,
    private val tiles: ITileSource,
) {

    /**
     * Runs on the Default dispatcher and reports progress as a label plus a 0..1 fraction. The
     * fraction starts again from zero when the phase changes from downloading to encoding. Returns
     * the same `out` file after the muxer has been released.
     */
    suspend fun make(out: File, onProgress: (String, Float) -> Unit): File =
        withContext(Dispatchers.Default) {
            // Example: a duration of 600 s at speed 10 gives 60 s of video, which is 1800 frames
            // at 30 fps. The result is never fewer than 2 frames.
            val totalFrames =
                max(2, ceil(videoSeconds * FPS).toInt())

            // 1) Pre-descarga en paralelo las teselas que recorrerá la cámara.
            val needed = LinkedHashSet<Long>()
            // Tiles to fetch on each side of the centre tile. 960 / 1.4 ≈ 686 world pixels, / 256
            // ≈ 2.68 tiles, halved and rounded up gives 2, plus 1, so each sample adds a 7 × 7
            // block.
            val span =
                ceil(max(W, H) / SCALE / 256.0 / 2).toInt() + 1
            // Only every fifth frame is sampled; the extra ring added in `span` is what reaches
            // beyond each sampled view.
            for (f in 0 until totalFrames step 5) {
                // Frame f shows track time f / 30 × speed seconds, the same mapping the encoding
                // loop uses.
                val p = posAt(f / FPS.toDouble() * speed)
                val cx = floor(p.x / 256.0).toInt()
                val cy = floor(p.y / 256.0).toInt()
                for (dx in -span..span) for (dy in -span..span) {
                    // The set drops tiles shared by neighbouring samples while keeping route order
                    // for downloading.
                    needed.add(MapTileIndex.getTileIndex(ZOOM, cx + dx, cy + dy))
                }
            }
            var loaded = 0
            // Downloads eight tiles at a time on IO. Cancellation is checked between batches, and
            // a failed tile is stored as null so `drawFrame` skips it.
            for (batch in needed.chunked(8)) {
                coroutineContext.ensureActive()
                coroutineScope {
                    batch.map { idx ->
                        async(Dispatchers.IO) { idx to loadTile(idx) }
                    }.awaitAll().forEach { (k, bmp) -> tileCache[k] = bmp }
                }
                loaded += batch.size
                // `needed` holds at least one 7 × 7 block because `totalFrames` ≥ 2, so this
                // division always has a non-zero divisor.
                onProgress(
                    "Descargando el mapa…",
                    loaded.toFloat() / needed.size,
                )
            }

            // 2) Codifica y vuelca la ruta fotograma a fotograma.
            val fmt =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H).apply {
                    // Flexible YUV 4:2:0 input lets the encoder hand out an `Image`, which
                    // `writeYuv` fills through its plane strides.
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, 800_000)
                    setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                    // One keyframe per second.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }

            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // The muxer is created outside the try, so if opening the output file throws, the
            // encoder must be released here.
            val muxer = try {
                MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (e: Throwable) {
                runCatching { codec.release() }
                throw e
            }
            // Muxer track index; inside `make` it shadows the route property `track`. It is set
            // when the encoder reports its output format.
            var track = -1
            var started = false

            val info = MediaCodec.BufferInfo()
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val argb = IntArray(W * H)
            try {
                codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()

                var frame = 0
                var inputDone = false
                while (true) {
                    coroutineContext.ensureActive()
                    // Alimenta el codificador.
                    if (!inputDone) {
                        // Waits at most 10 ms for an input buffer; if none is free, this pass only
                        // drains output.
                        val inIdx = codec.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            // Presentation time in microseconds; for example, frame 30 maps to 1
                            // 000 000.
                            val pts = frame * 1_000_000L / FPS
                            // After the last frame, an empty buffer carrying the end-of-stream
                            // flag makes the encoder flush.
                            if (frame >= totalFrames) {
                                codec.queueInputBuffer(inIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // Clamps the time to `duration`, so the last frame never asks
                                // `posAt` for a time past the end.
                                drawFrame(canvas, min(duration, frame / FPS.toDouble() * speed))
                                bmp.getPixels(argb, 0, W, 0, 0, W, H)
                                val img = codec.getInputImage(inIdx) ?: error("sin imagen de entrada")
                                writeYuv(argb, img)
                                // The declared size is a full 4:2:0 frame: 720 × 960 × 1.5 = 1 036
                                // 800 bytes.
                                codec.queueInputBuffer(inIdx, 0, W * H * 3 / 2, pts, 0)
                                frame++
                                if (frame % 15 == 0) {
                                    onProgress(
                                        "Generando el vídeo…",
                                        frame.toFloat() / totalFrames,
                                    )
                                }
                            }
                        }
                    }
                    // Vuelca el vídeo codificado al contenedor MP4.
                    val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        // The track needs the encoder's real output format, which arrives here
                        // before any encoded frame. The muxer may only start once that track is
                        // added.
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            track = muxer.addTrack(codec.outputFormat)
                            muxer.start() // tras añadir la pista
                            started = true
                        }
                        outIdx >= 0 -> {
                            val buf = codec.getOutputBuffer(outIdx)
                            val config = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            // Codec-config buffers are skipped because their data is already in
                            // the format passed to `addTrack`. Anything arriving before the muxer
                            // starts is dropped.
                            if (buf != null && started && !config && info.size > 0) {
                                buf.position(info.offset)
                                buf.limit(info.offset + info.size)
                                muxer.writeSampleData(track, buf, info)
                            }
                            codec.releaseOutputBuffer(outIdx, false)
                            // The loop exits only when the end-of-stream flag comes back out of
                            // the encoder, so all queued frames have been written by then.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                    }
                }
            } finally {
                runCatching { codec.stop() }
                runCatching { codec.release() }
                // `stop` is called only on a started muxer. Each cleanup step is wrapped so that
                // one failure does not skip the rest.
                runCatching { if (started) muxer.stop() }
                runCatching { muxer.release() }
                bmp.recycle()
            }
            out
        }

    // Duración del vídeo a la velocidad elegida.
    val videoSeconds: Double get() = duration / speed

    // ── Geometría del recorrido ──

    private val w: Int
    private val h: Int

    /**
     * Captured once at construction; the HUD clock shows real times in this zone.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    /**
     * `n` comes before `dist` because property initializers run in declaration order. The `init`
     * block at the end runs after all of them and assigns the remaining vals.
     */
    private val n = track.points.size
    private val dist = DoubleArray(n)

    // Mosaico: píxeles del mundo a zoom 16, caché de mapas de bits descargados.
    private val tileCache = HashMap<Long, Bitmap?>()
    /**
     * True only when the track's timing has exactly one time per point; otherwise `times` is built
     * from distance.
     */
    private val real: Boolean
    private val times: DoubleArray
    /**
     * Last timestamp in seconds, but never below 1, so divisions by it stay finite.
     */
    private val duration: Double

    /**
     * Web Mercator position in zoom-16 world pixels, the same space as tile index × 256.
     */
    private val wx: DoubleArray // mundo (píxeles a zoom 16)
    private val wy: DoubleArray

    // ── Dibujo ──

    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0D47A1")
        style = Paint.Style.STROKE
        strokeWidth = 9f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Copies `trailPaint`, keeping its round caps and joins, but thinner and translucent, for the
     * part not yet travelled.
     */
    private val restPaint =
        Paint(trailPaint).apply {
            color = Color.parseColor("#660D47A1")
            strokeWidth = 6f
        }
    private val hudBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 13, 71, 161) }
    private val hudText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 30f
        isFakeBoldText = true
    }
    private val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(170, 0, 0, 0)
        textSize = 22f
        isFakeBoldText = true
    }
    private val tileBlank = Paint().apply { color = Color.parseColor("#E8E4DC") }
    private val dst = RectF()
    private val path = Path()
    private val m = Matrix()
    /**
     * NaN until the first frame whose segment has non-zero length. It persists across `drawFrame`
     * calls.
     */
    private var heading = Double.NaN

    /**
     * `i` is the segment's start point, `f` the 0..1 fraction along it, and `x`/`y` the
     * interpolated world position.
     */
    private class Pos(val i: Int, val f: Double, val x: Double, val y: Double)

    private fun posAt(t: Double): Pos {
        /**
         * The track needs at least two points; with fewer, n - 2 is negative and the `coerceIn`
         * range is empty. Example: times [0, 10, 20] and t = 15 give i = 1 and f = 0.5. For t past
         * the end, i is capped at n - 2 and f at 1.
         */
        var i = times.indexOfLast { it <= t }.coerceIn(0, n - 2)
        while (i < n - 2 && times[i + 1] <= t) i++
        val span = times[i + 1] - times[i]
        /**
         * A segment with zero duration, such as a repeated time, yields f = 0, i.e. its start
         * point.
         */
        val f = if (span > 0) ((t - times[i]) / span).coerceIn(0.0, 1.0) else 0.0
        val x = wx[i] + (wx[i + 1] - wx[i]) * f
        val y = wy[i] + (wy[i + 1] - wy[i]) * f
        return Pos(i, f, x, y)
    }

    private fun kmhAt(p: Pos): Int {
        // Without per-point timing, shows the constant average: 5000 m over 600 s → 30 km/h.
        if (!real) return (dist[n - 1] / duration * 3.6).roundToInt()
        val s = p.i
        // Recorded speeds are used only if there is one per point.
        val sp = track.timing?.sp?.takeIf { it.size == n }
        val dt = times[s + 1] - times[s]
        val seg = if (dt > 0) (dist[s + 1] - dist[s]) / dt * 3.6 else 0.0
        // A negative recorded speed counts as missing and is replaced by the segment's
        // distance/time speed. A missing end value repeats the start value.
        val a = if (sp != null && sp[s] >= 0) sp[s].toDouble() else seg
        val b =
            if (sp != null && sp[s + 1] >= 0) sp[s + 1].toDouble() else a
        // Interpolates between the segment's endpoints: a = 40, b = 60, f = 0.25 → 45 km/h,
        // floored at 0.
        return max(0, (a + (b - a) * p.f).roundToInt())
    }

    private fun screenX(left: Double, x: Double) = ((x - left) * SCALE).toFloat()

    private fun screenY(top: Double, y: Double) = ((y - top) * SCALE).toFloat()

    /**
     * `left`/`top` put p at the centre: 360 / 1.4 ≈ 257 world pixels to the left edge. Every
     * drawing step converts world pixels to screen with ×1.4.
     */
    private fun drawFrame(c: Canvas, t: Double) {
        val p = posAt(t)
        val left = p.x - w / 2.0 / SCALE
        val top = p.y - h / 2.0 / SCALE
        c.drawColor(tileBlank.color)

        // Mapa (mosaico).
        val tx0 = floor(left / 256.0).toInt()
        val ty0 = floor(top / 256.0).toInt()
        val tx1 = floor((left + w / SCALE) / 256.0).toInt()
        val ty1 = floor((top + h / SCALE) / 256.0).toInt()
        for (tx in tx0..tx1) for (ty in ty0..ty1) {
            val bmp = tileCache[MapTileIndex.getTileIndex(ZOOM, tx, ty)] ?: continue
            dst.set(
                screenX(left, tx * 256.0), screenY(top, ty * 256.0),
                screenX(left, (tx + 1) * 256.0), screenY(top, (ty + 1) * 256.0),
            )
            c.drawBitmap(bmp, null, dst, null)
        }

        // Tramo restante (tenue) y recorrido (azul).
        path.reset()
        // First the whole route, faint, then the part up to p in solid blue on top. The blue part
        // ends exactly at the interpolated position.
        path.moveTo(screenX(left, wx[0]), screenY(top, wy[0]))
        for (i in 1 until n) path.lineTo(screenX(left, wx[i]), screenY(top, wy[i]))
        c.drawPath(path, restPaint)
        path.reset()
        path.moveTo(screenX(left, wx[0]), screenY(top, wy[0]))
        for (i in 1..p.i) path.lineTo(screenX(left, wx[i]), screenY(top, wy[i]))
        path.lineTo(screenX(left, p.x), screenY(top, p.y))
        c.drawPath(path, trailPaint)

        // El vehículo.
        val dx = wx[p.i + 1] - wx[p.i]
        val dy = wy[p.i + 1] - wy[p.i]
        if (abs(dx) + abs(dy) > 1e-6) {
            // Compass angle on screen: moving up (north) gives 0°, moving right (east) gives 90°.
            // A zero-length segment keeps the previous heading.
            val target = (Math.toDegrees(atan2(dx, -dy)) + 360) % 360
            // Turns 25 % of the shortest signed difference each frame. Example: heading 350° and
            // target 10° give a difference of +20, so the new heading is 355°.
            heading =
                if (heading.isNaN()) target
                else (heading + ((target - heading + 540) % 360 - 180) * 0.25 + 360) % 360
        }
        val hd = if (heading.isNaN()) 0.0 else heading
        val cx = w / 2f
        val cy = h / 2f
        val kmh = kmhAt(p)
        if (track.vehicle) {
            val car = VehicleSprites.vehicle(VehicleSprites.body(track.body), VehicleSprites.paint(track.color), SPRITE_DENSITY)
            m.reset()
            m.postTranslate(-car.width / 2f, -car.height / 2f)
            m.postRotate(hd.toFloat())
            m.postTranslate(cx, cy)
            c.drawBitmap(car, m, null)
        } else {
            // The walking phase advances with distance travelled (metres / 1.4) and freezes at 1
            // km/h or less. The flag tells whether the heading is past 180°.
            val phase = if (kmh <= 1) 0f else ((dist[p.i] + (dist[p.i + 1] - dist[p.i]) * p.f) / 1.4).toFloat()
            val walker = VehicleSprites.walker(phase, hd > 180.0, SPRITE_DENSITY)
            c.drawBitmap(walker, cx - walker.width / 2f, cy - walker.height / 2f, null)
        }

        // Reloj en hora real + velocidad.
        val stamp = Instant.ofEpochMilli(track.startMs + (t * 1000).toLong()).atZone(zone).format(CLOCK)
        val label = "$stamp · $kmh km/h · x$speed"
        val pw = hudText.measureText(label) + 36f
        c.drawRoundRect(RectF(18f, 18f, 18f + pw, 70f), 26f, 26f, hudBg)
        // 44 is the vertical middle of the 18..70 box. Subtracting half of (ascent + descent)
        // centres the text on it.
        c.drawText(label, 36f, 44f - (hudText.descent() + hudText.ascent()) / 2f, hudText)
        c.drawText("Cerca", w - brand.measureText("Cerca") - 18f, h - 18f, brand)
    }

    /**
     * Returns null for any failure or for a tile source that is not online. Stored nulls make
     * `drawFrame` skip that tile.
     */
    private fun loadTile(idx: Long): Bitmap? = runCatching {
        // Solo las fuentes en línea tienen URL de tesela.
        val online = tiles as? OnlineTileSourceBase ?: return@runCatching null
        val conn = URL(online.getTileURLString(idx)).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", Configuration.getInstance().userAgentValue)
        try {
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Vuelca el ARGB del fotograma al plano YUV (BT.601 con submuestreado por
     * bloque) soportando strides arbitrarios.
     */
    private fun writeYuv(argb: IntArray, img: Image) {
        // Chroma uses the top-left pixel of each 2 × 2 block rather than an average. Writes use
        // absolute indices built from row and pixel strides, so buffer positions are left
        // unchanged.
        val yP = img.planes[0]
        val uP = img.planes[1]
        val vP = img.planes[2]
        val yBuf = yP.buffer
        val uBuf = uP.buffer
        val vBuf = vP.buffer
        for (y in 0 until h) {
            val row = y * W
            for (x in 0 until W) {
                val c = argb[row + x]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                yBuf.put(yP.rowStride * y + yP.pixelStride * x, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                if (y % 2 == 0 && x % 2 == 0) {
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    uBuf.put(y / 2 * uP.rowStride + x / 2 * uP.pixelStride, u.toByte())
                    vBuf.put(y / 2 * vP.rowStride + x / 2 * vP.pixelStride, v.toByte())
                }
            }
        }
    }

    companion object {
        const val W = 720
        const val H = 960

        const val MAX_SECONDS = 90.0
        private const val FPS = 30

        // Píxeles de vídeo por píxel del mundo.
        private const val SCALE = 1.4
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
        private const val SPRITE_DENSITY = 2.6f

        private const val ZOOM = 16
        /**
         * 256 × 65 536 = 16 777 216 world pixels across at zoom 16.
         */
        private const val WORLD = 256.0 * (1 shl ZOOM)
    }

    init {
        val n = this.n
        // Cumulative distance in metres from the first point; `dist[0]` stays 0.
        dist.indices.forEach { i ->
            if (i > 0) dist[i] = dist[i - 1] + track.points[i - 1].distanceToAsDouble(track.points[i])
        }
        val timing = track.timing?.takeIf { it.t.size == n }
        real = timing != null
        val t = DoubleArray(n)
        if (timing != null) {
            repeat(n) { t[it] = timing.t[it] }
            // Forces timestamps to be non-decreasing, which `posAt`'s search and the span check
            // rely on.
            for (i in 1 until n) if (t[i] < t[i - 1]) t[i] = t[i - 1]
        } else {
            // Fallback: spreads the wall-clock duration in proportion to distance. A 1200 s trip
            // of 6000 m puts the point at 3000 m at 600 s. If the total distance is 0, all times
            // are 0.
            val d = max(1.0, (track.endMs - track.startMs) / 1000.0)
            repeat(n) { t[it] = if (dist[n - 1] > 0) dist[it] * d / dist[n - 1] else 0.0 }
        }
        times = t
        duration = max(1.0, times[n - 1])
        // Web Mercator: longitude 0 maps to x = WORLD / 2 and the equator to y = WORLD / 2, with y
        // growing southward.
        wx = DoubleArray(n) { (track.points[it].longitude + 180.0) / 360.0 * WORLD }
        wy = DoubleArray(n) {
            val lat = Math.toRadians(track.points[it].latitude)
            (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * WORLD
        }
        w = W
        h = H
    }
}
