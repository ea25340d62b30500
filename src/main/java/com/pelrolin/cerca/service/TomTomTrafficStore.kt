/*
 * Keeps the user's traffic-layer switch and chosen style in the "cerca_prefs" preferences, reading
 * off and DELAY when nothing is stored; writes go through apply().
 */
package com.pelrolin.cerca.service

import android.content.Context

/**
 * Preferencia persistida del usuario: si la capa de tráfico está
 * encendida y en qué estilo.
 */
object TomTomTrafficStore {
    private const val PREFS = "cerca_prefs"
    private const val KEY_ON = "traffic_on"
    private const val KEY_STYLE = "traffic_style"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ON, false)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ON, on).apply()
    }

    fun getStyle(context: Context): TomTomTraffic.Style {
        val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STYLE, TomTomTraffic.Style.DELAY.name)
        // A null or a stored name that matches no Style constant throws, and the catch falls back
        // to DELAY.
        return try { TomTomTraffic.Style.valueOf(name!!) } catch (_: Throwable) { TomTomTraffic.Style.DELAY }
    }

    /**
     * Saves the enum constant's name, so getStyle only recovers it while that constant name
     * exists.
     */
    fun setStyle(context: Context, style: TomTomTraffic.Style) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_STYLE, style.name).apply()
    }
}
