package com.pelrolin.cerca.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.pelrolin.cerca.db.ParkingRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Miniatura de una ruta: su trazado dibujado en un PNG cuadrado, uno por ruta en
 * `filesDir/route_thumbs/<id>.png`.
 */
object RouteThumbnailGenerator {
    private const val SIZE = 256
    private const val PAD = 16f
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun file(ctx: Context, routeId: Long) = File(File(ctx.filesDir, "route_thumbs"), "$routeId.png")

    fun enqueue(ctx: Context, routeId: Long) {
        val app = ctx.applicationContext
        scope.launch { runCatching { generate(app, routeId) } }
    }

    fun delete(ctx: Context, routeId: Long) {
        file(ctx, routeId).delete()
    }

    private suspend fun generate(ctx: Context, routeId: Long) {
        val pts = ParkingRepository.get(ctx).pointsFor(routeId)
        if (pts.size < 2) return
        val minLat = pts.minOf { it.lat }; val maxLat = pts.maxOf { it.lat }
        val minLng = pts.minOf { it.lng }; val maxLng = pts.maxOf { it.lng }
        // Longitude shrinks with latitude; one scale for both axes keeps the shape.
        val k = Math.cos(Math.toRadians((minLat + maxLat) / 2))
        val span = maxOf(maxLat - minLat, (maxLng - minLng) * k, 1e-6)
        val scale = (SIZE - 2 * PAD) / span
        val path = Path()
        pts.forEachIndexed { i, p ->
            val x = (PAD + (p.lng - minLng) * k * scale).toFloat()
            val y = (SIZE - PAD - (p.lat - minLat) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.rgb(25, 118, 210)
                strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
            })
        }
        val out = file(ctx, routeId)
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
    }
}
