package com.pelrolin.cerca.ui

import org.osmdroid.util.GeoPoint

/**
 * Douglas-Peucker tolerando una distancia perpendicular máxima en metros.
 * Trabaja sobre coordenadas proyectadas localmente (metros) para evitar que la
 * convergencia de meridianos distorsione la prueba de distancia.
 */
private fun simplifyDouglasPeucker(pts: List<GeoPoint>, toleranceM: Double): List<GeoPoint> {
    // With fewer than 3 points there is nothing to drop, so the same list instance is returned.
    if (pts.size < 3) return pts
    val originLat = pts[0].latitude
    val originLng = pts[0].longitude
    val mPerDegLat = 111_320.0
    // A degree of longitude shrinks with cos(latitude). At 60° one degree is about 111320 × 0.5 =
    // 55660 m. The origin's latitude is used for the whole track.
    val mPerDegLng = 111_320.0 * kotlin.math.cos(Math.toRadians(originLat))
    val xs = DoubleArray(pts.size); val ys = DoubleArray(pts.size)
    pts.forEachIndexed { i, p ->
        xs[i] = (p.longitude - originLng) * mPerDegLng
        ys[i] = (p.latitude  - originLat) * mPerDegLat
    }
    val keep = BooleanArray(pts.size)
    keep[0] = true; keep[pts.size - 1] = true
    // Squared distances are compared to avoid sqrt. For example, a 5 m tolerance becomes 25.
    val tolSq = toleranceM * toleranceM

    dpRec(xs, ys, 0, pts.size - 1, tolSq, keep)
    return pts.filterIndexed { i, _ -> keep[i] }
}

/** Marca en keep el punto más alejado del segmento start-end si supera la tolerancia y recurre en ambas mitades. */
private fun dpRec(xs: DoubleArray, ys: DoubleArray, start: Int, end: Int, tolSq: Double, keep: BooleanArray) {
    // A span with no interior point has nothing to test.
    if (end - start < 2) return
    val ax = xs[start]; val ay = ys[start]
    val bx = xs[end];   val by = ys[end]
    val dx = bx - ax; val dy = by - ay
    val lenSq = dx * dx + dy * dy
    var maxDistSq = 0.0; var iMax = -1
    for (i in (start + 1) until end) {
        val px = xs[i]; val py = ys[i]
        val distSq = if (lenSq == 0.0) {
            (px - ax) * (px - ax) + (py - ay) * (py - ay)
        } else {
            // Clamping t measures distance to the segment, not the infinite line.
            val t = (((px - ax) * dx + (py - ay) * dy) / lenSq).coerceIn(0.0, 1.0)
            val cx = ax + t * dx; val cy = ay + t * dy
            (px - cx) * (px - cx) + (py - cy) * (py - cy)
        }
        if (distSq > maxDistSq) { maxDistSq = distSq; iMax = i }
    }
    if (maxDistSq > tolSq && iMax != -1) {
        keep[iMax] = true
        dpRec(xs, ys, start, iMax, tolSq, keep); dpRec(xs, ys, iMax, end, tolSq, keep)
    }
}
