package com.pelrolin.cerca.ui

import android.view.MenuItem
import android.view.View

import com.pelrolin.cerca.update.UpdateBadgeState

import kotlinx.coroutines.flow.collectLatest

/** Observa el estado global y alimenta el bloque de visibilidad del badge. */
internal class BadgeUpdateCollector(
    private val dot: View,
    private val activity: MainActivity,
    private val checkItem: MenuItem?,
) {
    suspend fun run() {
        val visibility = BadgeVisibilityBlock(dot, activity, checkItem)
        // Suspends as long as the flow emits; cancelling the calling coroutine stops badge
        // updates.
        UpdateBadgeState.available.collectLatest { available -> visibility.update(available) }
    }
}
