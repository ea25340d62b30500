package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.PlaceIcons

/**
 * Pinta el banderín de un lugar: un círculo del color del lugar con un glifo
 * BLANCO dentro.
 *
 *   1) círculo relleno con el color del lugar (`colorArgb`)
 *   2) el drawable del `iconKey` (o el de por defecto) mutado y TINTADO a
 *      blanco (DrawableCompat.setTint)
 *   3) un fallback a emoji centrado si el drawable no se puede cargar
 */
object PlaceMarkerRenderer {

    fun buildBitmap(context: Context, iconKey: String?, colorArgb: Int): Bitmap {
        val d = context.resources.displayMetrics.density
        val sizeDp = 44
        val sizePx = (sizeDp * d).toInt()

        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // The radius is inset 2dp so half of the 2dp stroke stays inside the bitmap. At density 3
        // this gives 132 px, radius 60, and the stroke reaches 63 of 66.
        val r = sizePx / 2f - 2f * d

        // 1) Círculo relleno con el color del lugar.
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorArgb
            style = Paint.Style.FILL
        }
        canvas.drawCircle(cx, cy, r, dot)

        // Borde blanco fino para que resalte sobre el mapa.
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * d
        }
        canvas.drawCircle(cx, cy, r, ring)

        // 2) El glifo blanco.
        val resId = PlaceIcons.drawableOf(iconKey) ?: R.drawable.ic_place_default
        val draw = ContextCompat.getDrawable(context, resId)
        if (draw != null) {
            // mutate() keeps the white tint off the shared drawable state that other users of the
            // same resource see.
            val tinted = draw.mutate().also {
                DrawableCompat.setTint(it, Color.WHITE)
            }
            // Centres a 26dp glyph in the 44dp marker. At density 2 this gives 88 px, a 52 px
            // glyph and an 18 px offset.
            val glyph = (26 * d).toInt()
            val left = ((sizePx - glyph) / 2f).toInt()
            val top = ((sizePx - glyph) / 2f).toInt()
            tinted.setBounds(left, top, left + glyph, top + glyph)
            tinted.draw(canvas)
        } else {
            // 3) Emoji centrado.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 24f * d
                textAlign = Paint.Align.CENTER
            }
            val text = PlaceIcons.emojiOr(iconKey)
            val b = Rect()
            paint.getTextBounds(text, 0, text.length, b)
            // Text bounds are relative to the baseline (top is negative). Subtracting their
            // midpoint centres the emoji vertically on cy.
            val baseline = cy - (b.top + b.bottom) / 2f
            canvas.drawText(text, cx, baseline, paint)
        }

        return bmp
    }
}
