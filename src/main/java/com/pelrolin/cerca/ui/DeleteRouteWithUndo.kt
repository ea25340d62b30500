/*
 * Deletes a route and shows a long snackbar whose undo action restores the route together with the
 * points read just before the delete.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.pelrolin.cerca.db.RouteEntity
import kotlinx.coroutines.launch

internal suspend fun MainActivity.deleteRouteWithUndo(route: RouteEntity) {
    // Read before deleting so the undo action still has the route's points to restore.
    val points = repo.pointsFor(route.id)
    repo.deleteRoute(route.id)
    Snackbar.make(recycler, "Ruta eliminada", Snackbar.LENGTH_LONG)
        .setAction("DESHACER") {
            lifecycleScope.launch { repo.restoreRoute(route, points) }
        }
        .show()
}
