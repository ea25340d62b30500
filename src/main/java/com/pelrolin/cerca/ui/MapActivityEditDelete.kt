/*
 * Handles the edit dialog's delete click by launching deletePlaceOnMap in the activity's lifecycle
 * scope, so the suspend work can run.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope

import com.pelrolin.cerca.db.PlaceEntity

import kotlinx.coroutines.launch

/** Lambda for [MapActivity.showEditPlaceDialog] — delete click. */
private class MapActivityEditDelete(
    private val activity: MapActivity,
    private val place: PlaceEntity
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch { activity.deletePlaceOnMap(place) }
    }
}
