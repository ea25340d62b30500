package com.pelrolin.cerca.ui

/** Elimina las líneas que llevan más de 15 min sin crecer, quitándolas del mapa. */
internal class LiveTrailExpiry(private val nowMs: Long, private val fragment: CircleMapFragment) :
    (Map.Entry<String, CircleMapFragment.LiveTrail>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, CircleMapFragment.LiveTrail>): Boolean {
        // Expires only when idle more than 15 minutes (900,000 ms); exactly 15 minutes keeps the
        // line.
        val expired = nowMs - entry.value.lastGrowMs > 15 * 60_000L
        // The overlay is removed from the map before expiry is reported to the caller.
        if (expired) fragment.map.overlays.remove(entry.value.line)
        return expired
    }
}
