package com.pelrolin.cerca.family

import android.content.Context

/** El círculo elegido por última vez (mapa, resumen, coche…), guardado en preferencias. */
object ActiveCircleStore {
    private const val PREFS = "cerca_active_circle"
    private const val KEY = "circle_id"

    fun get(ctx: Context): String? =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun set(ctx: Context, circleId: String) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, circleId).apply()
    }
}
