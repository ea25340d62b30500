package com.pelrolin.cerca.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.pelrolin.cerca.service.RainRadar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Mosaico de radar propio sobre el mapa: cada fotograma de [RainRadar.frames] trae una
 * imagen por zona, que se pinta estirada en la caja n/s/w/e de [RainRadar.zonas].
 * Admite un fundido entre un fotograma y el siguiente.
 */
class RadarMosaicOverlay : Overlay() {

    private val decoded = ConcurrentHashMap<Int, Map<String, Bitmap>>()
    @Volatile private var cur = -1
    @Volatile private var next = -1
    @Volatile private var alpha = 0f
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Descarga los ficheros de todos los fotogramas, avisando del progreso (k de n). */
    suspend fun bajarTodas(progress: (k: Int, n: Int) -> Unit) {
        val files = RainRadar.frames.flatMap { it.files.values.filterNotNull() }.distinct()
        files.forEachIndexed { k, f -> progress(k, files.size); RainRadar.bytes(f) }
        progress(files.size, files.size)
    }

    /** Decodifica el fotograma [idx]; false si no tiene ninguna zona con imagen. */
    suspend fun prepara(idx: Int): Boolean {
        decoded[idx]?.let { return true }
        val frame = RainRadar.frameAt(idx) ?: return false
        val zones = HashMap<String, Bitmap>()
        for ((zona, file) in frame.files) {
            val bytes = file?.let { RainRadar.bytes(it) } ?: continue
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                ?.let { zones[zona] = it }
        }
        if (zones.isEmpty()) return false
        decoded[idx] = zones
        return true
    }

    fun mostrar(idx: Int) { cur = idx; next = -1; alpha = 0f }

    /** [idx] con [next] encima a opacidad [alpha] (0..1). */
    fun mostrar(idx: Int, next: Int, alpha: Float) { cur = idx; this.next = next; this.alpha = alpha.coerceIn(0f, 1f) }

    override fun draw(canvas: Canvas, projection: Projection) {
        val n = next
        drawFrame(canvas, projection, cur, if (n >= 0) 1f - alpha else 1f)
        if (n >= 0) drawFrame(canvas, projection, n, alpha)
    }

    private fun drawFrame(canvas: Canvas, pj: Projection, idx: Int, a: Float) {
        val zones = decoded[idx] ?: return
        paint.alpha = (a * 255).toInt()
        for ((k, bm) in zones) {
            val z = RainRadar.zonas[k] ?: continue
            val nw = pj.toPixels(GeoPoint(z.n, z.w), null)
            val se = pj.toPixels(GeoPoint(z.s, z.e), null)
            canvas.drawBitmap(bm, null, Rect(nw.x, nw.y, se.x, se.y), paint)
        }
    }
}
