/*
 * Posts trip-search progress to the UI thread, updating the bar and the status text.
 */
package com.pelrolin.cerca.ui

import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator

internal class TripProgressCallback(
    private val activity: GasolinaActivity,
    private val bar: LinearProgressIndicator,
    private val note: TextView,
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        activity.runOnUiThread {
            // The first call makes the bar determinate with max set from that call's total; later
            // calls keep that max.
            if (bar.isIndeterminate) { bar.isIndeterminate = false; bar.max = total }
            bar.setProgressCompat(done, true)
            note.text = "Mirando precios por el camino… $done de $total"
        }
    }
}
