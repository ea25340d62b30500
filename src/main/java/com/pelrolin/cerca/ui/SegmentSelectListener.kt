/*
 * Syncs the fuel spinner to segment index i, then loads activity.keys[i], so i must be valid for
 * both.
 */
package com.pelrolin.cerca.ui

import android.widget.Spinner

internal class SegmentSelectListener(
    private val fuel: Spinner,
    private val activity: GasolinaActivity,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        fuel.setSelection(i)
        activity.load(activity.keys[i])
    }
}
