/*
 * Shows or hides the update indicator. When an update is available it shows the dot, starts one
 * shared alpha pulse kept on the activity, and sets a red dot as the menu item's action view.
 * Otherwise it takes all three down again.
 */
package com.pelrolin.cerca.ui

import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.widget.TextView

/** Muestra u oculta el punto de actualización disponible y el badge del menú. */
internal class BadgeVisibilityBlock(
    private val dot: View,
    private val activity: MainActivity,
    private val checkItem: MenuItem?,
) {
    fun update(visible: Boolean) {
        if (visible) {
            dot.visibility = View.VISIBLE
            // The null check stops repeated true updates from stacking animators.
            if (activity.badgePulse == null) {
                activity.badgePulse = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.3f).apply {
                    duration = 700
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    start()
                }
            }
            val badge = TextView(activity).apply {
                text = "●"
                setTextColor(Color.parseColor("#E53935"))
                textSize = 18f
                setPadding(0, 0, 24, 0)
            }
            checkItem?.actionView = badge
        } else {
            activity.badgePulse?.cancel()
            activity.badgePulse = null
            // A cancelled pulse can stop anywhere between 1 and 0.3 alpha, so alpha is reset
            // before hiding.
            dot.alpha = 1f
            dot.visibility = View.GONE
            checkItem?.actionView = null
        }
    }
}
