/*
 * Stores one boolean pause flag in private SharedPreferences, and it reads as false until it is
 * first set.
 */
package com.pelrolin.cerca.service

import android.content.Context

/**
 * Interruptor guardado para pausar la detección en segundo plano.
 */
object DetectionPauseStore {
    private const val PREFS = "cerca_detection"
    private const val KEY_PAUSED = "paused"

    fun isPaused(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PAUSED, false)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    fun setPaused(context: Context, paused: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PAUSED, paused)
            .apply()
    }
}
