package com.pelrolin.cerca.service

import android.content.Context
import android.location.Location

/**
 * Referencia de posición mientras el usuario está quieto: el GPS rebota decenas de metros sin
 * moverse, así que un fix que cae cerca del ancla devuelve el ancla. En movimiento cada fix
 * bueno pasa tal cual y mueve el ancla. Se guarda en preferencias para los workers.
 */
object LocationAnchor {
    private const val PREFS = "cerca_anchor"
    /** Distancia dentro de la que un fix quieto se pega al ancla. */
    private const val ANCHOR_RADIUS_M = 60f
    /** Fixes peores que esto no crean ancla. */
    private const val MAX_ACCURACY_M = 100f

    fun setStill(ctx: Context, still: Boolean) {
        prefs(ctx).edit().putBoolean("still", still).apply()
    }

    /** Devuelve [loc], el ancla si [loc] cae cerca de ella estando quieto, o null sin nada fiable. */
    fun filter(ctx: Context, loc: Location, still: Boolean = false): Location? {
        val p = prefs(ctx)
        val anchor = if (p.contains("lat")) Location("anchor").apply {
            latitude = p.getFloat("lat", 0f).toDouble(); longitude = p.getFloat("lng", 0f).toDouble()
            accuracy = p.getFloat("acc", 0f); time = loc.time
        } else null
        val poor = loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_M
        if (still || p.getBoolean("still", false)) {
            if (anchor != null && anchor.distanceTo(loc) <= maxOf(ANCHOR_RADIUS_M, if (loc.hasAccuracy()) loc.accuracy else 0f)) return anchor
            if (poor) return anchor
        } else if (poor) return loc
        p.edit().putFloat("lat", loc.latitude.toFloat()).putFloat("lng", loc.longitude.toFloat())
            .putFloat("acc", if (loc.hasAccuracy()) loc.accuracy else 0f).apply()
        return loc
    }

    /** true si [filtered] es el ancla y no el fix crudo. */
    fun isAnchored(raw: Location, filtered: Location): Boolean =
        raw.latitude != filtered.latitude || raw.longitude != filtered.longitude

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
