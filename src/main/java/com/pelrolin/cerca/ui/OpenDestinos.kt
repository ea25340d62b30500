/*
 * No-argument action that opens DestinosActivity from the car-mode activity with an explicit
 * intent.
 */
package com.pelrolin.cerca.ui

import android.content.Intent

internal class OpenDestinos(private val activity: CarModeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, DestinosActivity::class.java))
    }
}
