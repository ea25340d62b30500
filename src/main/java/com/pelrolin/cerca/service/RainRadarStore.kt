/*
 * Persists whether the rain radar is on as one boolean in private shared preferences, defaulting
 * to off; setEnabled writes asynchronously through apply.
 */
package com.pelrolin.cerca.service

import android.content.Context

/** Si el radar de lluvia esta encendido. */
object RainRadarStore {
    private const val PREFS = "cerca_prefs"
    private const val KEY = "rain_radar_on"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, on: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY, on).apply()
}
