package com.pelrolin.cerca.service

import android.content.Context

/** Si el círculo ve mis lugares en el mapa (ajuste local; por defecto sí). */
object PlacesVisibilityStore {
    private const val PREFS = "cerca_settings"
    private const val KEY = "places_visible"

    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }
}
