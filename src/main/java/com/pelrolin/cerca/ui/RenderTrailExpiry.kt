/*
 * Returns true and takes a trail's polyline off the map when its timestamp lags the given time by
 * over ten minutes.
 */
package com.pelrolin.cerca.ui

import org.osmdroid.views.overlay.Polyline

/** Elimina las líneas con > 10 min sin datos. */
internal class RenderTrailExpiry(private val nowTl: Long, private val fragment: CircleMapFragment) :
    (Map.Entry<String, Pair<Polyline, Long>>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Pair<Polyline, Long>>): Boolean {
        // An age of exactly 600000 ms still counts as live.
        val expired = nowTl - entry.value.second > 10 * 60_000L
        if (expired) fragment.map.overlays.remove(entry.value.first)
        return expired
    }
}
