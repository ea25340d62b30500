/*
 * Keeps one inside/outside flag per place id in a private SharedPreferences file, so the state
 * outlives the process; both methods open that file by name and share the key format.
 */
package com.pelrolin.cerca.service

import android.content.Context

/**
 * Persiste, por Place, si el usuario está adentro.
 */
object PlaceInsideStore {

    private const val PREFS = "cerca_place_inside"

    private fun key(placeId: Long): String = "inside:$placeId"

    fun isInside(context: Context, placeId: Long): Boolean {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A place never written reads as outside.
        return sp.getBoolean(key(placeId), false)
    }

    fun setInside(context: Context, placeId: Long, inside: Boolean) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply() updates memory at once and writes to disk in the background.
        sp.edit().putBoolean(key(placeId), inside).apply()
    }
}
