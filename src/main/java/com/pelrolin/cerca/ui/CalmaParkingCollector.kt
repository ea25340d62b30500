/*
 * Applies each emitted parking list to the views. An empty list hides the header. Otherwise the
 * map is centered on the first entry, and both click handlers are pointed at that entry.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.pelrolin.cerca.db.ParkingEntity
import kotlinx.coroutines.flow.FlowCollector
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal class CalmaParkingCollector(
    private val head: LinearLayout,
    private val mv: MapView,
    private val go: LinearLayout,
    private val mapBox: FrameLayout,
    private val ctx: Context,
    private val fragment: RoutesFragment
) : FlowCollector<List<ParkingEntity>> {
    override suspend fun emit(value: List<ParkingEntity>) {
        // An empty list leaves the map center and any earlier click listeners unchanged.
        val last = value.firstOrNull()
        head.visibility = if (last == null) View.GONE else View.VISIBLE
        last?.let { l ->
            mv.controller.setCenter(GeoPoint(l.lat, l.lng))
            go.setOnClickListener { Intents.openNavigation(ctx, l.lat, l.lng, true) }
            mapBox.setOnClickListener { fragment.openParkingOnMap(l) }
        }
    }
}
