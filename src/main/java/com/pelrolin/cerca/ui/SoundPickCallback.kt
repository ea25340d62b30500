/*
 * Records a picked sound URI and refreshes its label and preview button.
 */
package com.pelrolin.cerca.ui

import android.net.Uri
import android.widget.TextView

import com.google.android.material.button.MaterialButton

private class SoundPickCallback(
    private val selected: Array<String?>,
    private val label: TextView,
    private val activity: MapActivity,
    private val preview: MaterialButton,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Slot zero of the shared array holds the chosen URI as a string.
        selected[0] = uri.toString()
        activity.renderSoundLabel(label, selected, preview)
    }
}
