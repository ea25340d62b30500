package com.pelrolin.cerca.ui

import android.content.Context

/** Grosor de las líneas de ruta en el mapa según el zoom, en px. */
object RouteStroke {
    /** 2 dp a zoom 10 o menos, creciendo 0,8 dp por nivel hasta 9 dp. */
    fun forZoom(ctx: Context, zoom: Double): Float =
        (2.0 + (zoom - 10.0) * 0.8).coerceIn(2.0, 9.0).toFloat() * ctx.resources.displayMetrics.density

    /** Ancho extra del borde blanco que rodea la línea. */
    fun casingExtra(ctx: Context): Float = 3f * ctx.resources.displayMetrics.density
}
