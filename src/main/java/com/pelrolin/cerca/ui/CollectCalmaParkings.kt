/*
 * Streams the repository's parking list into a CalmaParkingCollector that updates the given views.
 * The call suspends until that flow ends or the caller is cancelled.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.pelrolin.cerca.db.ParkingRepository
import org.osmdroid.views.MapView

internal suspend fun collectCalmaParkings(
    ctx: Context,
    head: LinearLayout,
    mv: MapView,
    go: LinearLayout,
    mapBox: FrameLayout,
    fragment: RoutesFragment
) {
    ParkingRepository.get(ctx).parkings().collect(CalmaParkingCollector(head, mv, go, mapBox, ctx, fragment))
}
