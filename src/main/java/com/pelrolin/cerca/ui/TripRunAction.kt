/*
 * Starts trip planning from the typed destination: saves it, hides the keyboard, then plans.
 */
package com.pelrolin.cerca.ui

import android.content.SharedPreferences
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class TripRunAction(
    private val input: EditText,
    private val prefs: SharedPreferences,
    private val ime: InputMethodManager,
    private val activity: GasolinaActivity,
) : () -> Unit {
    override fun invoke() {
        val dest = input.text.toString().trim()
        // Whitespace-only input trims to empty and is ignored, so nothing is saved, hidden or
        // planned.
        if (dest.isNotEmpty()) {
            prefs.edit().putString("trip_dest", dest).apply()
            ime.hideSoftInputFromWindow(input.windowToken, 0)
            activity.planTrip(dest)
        }
    }
}
