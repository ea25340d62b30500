package com.pelrolin.cerca.ui

import org.osmdroid.util.GeoPoint

/**
 * Trazado suavizado de una ruta (Catmull-Rom que pasa por cada punto) con acceso por fracción
 * de longitud: [at] da la posición a esa fracción y el índice del último vértice de [points]
 * ya recorrido.
 */
class RouteCurve(src: List<GeoPoint>) {
    val points: List<GeoPoint>
    private val cum: DoubleArray

    init {
        val out = ArrayList<GeoPoint>(src.size * STEPS)
        for (i in 0 until src.size - 1) {
            val p0 = src[maxOf(i - 1, 0)]; val p1 = src[i]; val p2 = src[i + 1]; val p3 = src[minOf(i + 2, src.size - 1)]
            out += p1
            // Short hops are left straight: there is nothing to round.
            if (p1.distanceToAsDouble(p2) < MIN_SEG_M) continue
            for (s in 1 until STEPS) {
                val t = s.toDouble() / STEPS
                out += GeoPoint(cr(p0.latitude, p1.latitude, p2.latitude, p3.latitude, t),
                    cr(p0.longitude, p1.longitude, p2.longitude, p3.longitude, t))
            }
        }
        src.lastOrNull()?.let { out += it }
        points = out
        cum = DoubleArray(out.size)
        for (i in 1 until out.size) cum[i] = cum[i - 1] + out[i - 1].distanceToAsDouble(out[i])
    }

    /** Posición a la fracción [f] (0..1) de la longitud, o null sin puntos. */
    fun at(f: Double): Pair<GeoPoint, Int>? {
        if (points.isEmpty() || f.isNaN()) return null
        val total = cum.last()
        if (points.size == 1 || total <= 0.0) return points[0] to 0
        val d = f.coerceIn(0.0, 1.0) * total
        var i = cum.binarySearch(d).let { if (it >= 0) it else -it - 2 }.coerceIn(0, points.size - 2)
        val seg = cum[i + 1] - cum[i]
        val k = if (seg > 0) (d - cum[i]) / seg else 0.0
        val a = points[i]; val b = points[i + 1]
        return GeoPoint(a.latitude + (b.latitude - a.latitude) * k, a.longitude + (b.longitude - a.longitude) * k) to i
    }

    private fun cr(p0: Double, p1: Double, p2: Double, p3: Double, t: Double): Double {
        val t2 = t * t; val t3 = t2 * t
        return 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (3 * p1 - p0 - 3 * p2 + p3) * t3)
    }

    private companion object {
        const val STEPS = 4
        const val MIN_SEG_M = 8.0
    }
}
