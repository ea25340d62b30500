/*
 * Draws map markers as density-scaled ARGB bitmaps: a price pill with a tail, filled from a
 * rank-indexed palette, and a blue circular center pin showing a symbol. Each method measures its
 * content first, sizes the bitmap from content plus padding, stroke and tail, and then draws every
 * shape's fill before its stroke so the outline stays on top. No mutable state is shared; the
 * palette is only read.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale

/**
 * Etiquetas de precio con forma de globo (burbuja + colita).
 * El color de fondo depende del índice de ranking recibido.
 */
object PriceLabelRenderer {

    // Paleta por ranking: del verde intenso al gris.
    private val palette = intArrayOf(
        0xFF1B7A3E.toInt(),
        0xFF2E9E52.toInt(),
        0xFF4CB068.toInt(),
        0xFF7DB989.toInt(),
        0xFF9BB8A2.toInt(),
        0xFFB0AFAE.toInt(),
    )

    /**
     * @param rank índice en la paleta; fuera de rango se usa el último color
     * @param highlight true para un borde más grueso y de color ámbar
     */
    fun build(context: Context, price: Double, rank: Int, highlight: Boolean = false): Bitmap {
        // All sizes are written in dp and converted to pixels; at density 2, the 13f text size
        // becomes 26 px.
        val d = context.resources.displayMetrics.density
        fun px(v: Float) = v * d

        // NaN or infinite prices show "?". Otherwise the decimal separator follows the default
        // locale, so 1.459 renders as "1,459 €" in a Spanish locale.
        val text = if (price.isInfinite() || price.isNaN()) "?" else
            String.format(Locale.getDefault(), "%.3f €", price)

        val textSize = px(13f)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val textW = textPaint.measureText(text)

        val padH = px(10f)
        val padV = px(6f)
        val tailH = px(7f)
        val tailW = px(10f)
        val stroke = px(if (highlight) 2.5f else 1.2f)

        // Example at density 1 with 60 px of text: pillW 80, pillH 13+12=25, stroke 1.2, totalW
        // 82.4, totalH 25+7+2.4=34.4, which truncates to an 82x34 bitmap.
        val pillW = textW + padH * 2
        val pillH = textPaint.textSize + padV * 2 + 0f
        val totalW = pillW + stroke * 2
        val totalH = pillH + tailH + stroke * 2

        // Keeps both dimensions at least 1, because createBitmap rejects a zero size.
        val bmp = Bitmap.createBitmap(totalW.toInt().coerceAtLeast(1), totalH.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Negative or too-large ranks fall back to the last, grey color.
        val bg = if (rank in palette.indices) palette[rank] else palette.last()
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg; style = Paint.Style.FILL }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (highlight) 0xFFFFC107.toInt() else 0x33000000
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }

        // Píldora redondeada.
        val rect = RectF(stroke, stroke, stroke + pillW, stroke + pillH)
        // A radius of half the height makes both ends full semicircles.
        val r = pillH / 2f
        canvas.drawRoundRect(rect, r, r, fill)
        canvas.drawRoundRect(rect, r, r, strokePaint)

        // Colita triangular anclada al centro-abajo.
        val path = Path()
        val cx = rect.centerX()
        // The tail starts 1 dp above the pill's bottom, so its fill overlaps and hides the pill
        // outline where the two shapes join.
        val tipY = rect.bottom - px(1f)
        path.moveTo(cx - tailW / 2f, tipY)
        path.lineTo(cx + tailW / 2f, tipY)
        path.lineTo(cx, tipY + tailH)
        path.close()
        canvas.drawPath(path, fill)
        canvas.drawPath(path, strokePaint)

        // Texto.
        val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, rect.centerX() - textW / 2f, baseline, textPaint)

        return bmp
    }

    /** Pin circular con colita y el símbolo ◎ en el centro. */
    fun buildCenterPin(context: Context): Bitmap {
        val d = context.resources.displayMetrics.density
        fun px(v: Float) = v * d
        val size = px(38f)
        val tailH = px(12f)
        val stroke = px(2f)
        val w = size + stroke * 2
        val h = size + tailH + stroke * 2
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1565C0.toInt(); style = Paint.Style.FILL }
        val s = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = stroke }
        val cx = w / 2f
        // The circle is offset by the stroke width so its outline is not clipped at the top edge.
        val cy = size / 2f + stroke
        canvas.drawCircle(cx, cy, size / 2f, fill)
        canvas.drawCircle(cx, cy, size / 2f, s)
        val tail = Path().apply {
            // The tail's base sits 2 dp inside the circle, so its fill covers the circle outline
            // at the joint.
            moveTo(cx - px(9f), cy + size / 2f - px(2f))
            lineTo(cx + px(9f), cy + size / 2f - px(2f))
            lineTo(cx, cy + size / 2f + tailH)
            close()
        }
        canvas.drawPath(tail, fill); canvas.drawPath(tail, s)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = px(20f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val sym = "◎"
        val tw = tp.measureText(sym)
        canvas.drawText(sym, cx - tw / 2f, cy - (tp.descent() + tp.ascent()) / 2f, tp)
        return bmp
    }
}
