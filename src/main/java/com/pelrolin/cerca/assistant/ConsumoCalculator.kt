/*
 * Groups refuels by fuel type, sorts each group by km, and turns each pair of consecutive refuels
 * into a segment whose consumption is the later refuel's liters over the km driven since the
 * earlier one. Each Summary averages only the last five segments and flags an anomaly when the
 * newest segment is over 25% above the mean of the earlier ones.
 */
package com.pelrolin.cerca.assistant

/**
 * Calcula consumo medio y detección de anomalías en base al historial
 * de repostajes.
 */
object ConsumoCalculator {

    data class SegmentConsumo(
        val refuel: CocheStore.Refuel,
        val prevKm: Int,
        val kmSegment: Int,
        val litersPer100: Double,
        val euroPerLiter: Double
    )

    data class Summary(
        val fuelType: CocheStore.FuelType,
        val segments: List<SegmentConsumo>,
        val avgLitersPer100Last5: Double?,
        val avgEuroPerLiter: Double?,
        val totalLiters: Double,
        val totalEuros: Double
    ) {
        /**
         * Needs at least four segments, and compares the last one with the mean of all earlier
         * segments, not just the last five. For example, an earlier mean of 6.0 sets the threshold
         * at 7.5 L/100.
         */
        val recentAnomaly: Boolean get() {
            // Anomalía si el último segmento esta > +25% sobre la media de los anteriores
            if (segments.size < 4 || avgLitersPer100Last5 == null) return false
            val last = segments.last().litersPer100
            val avg = segments.dropLast(1).map { it.litersPer100 }.average()
            if (avg <= 0.0) return false
            return last > avg * 1.25
        }
    }

    /**
     * Calcula métricas de consumo separadas por tipo de combustible.
     * Los segmentos se forman entre repostajes consecutivos ordenados por km.
     */
    fun byFuel(refuels: List<CocheStore.Refuel>): Map<CocheStore.FuelType, Summary> {
        val out = mutableMapOf<CocheStore.FuelType, Summary>()
        for ((fuel, list) in refuels.groupBy { it.fuelType }) {
            val sorted = list.sortedBy { it.km }
            val segs = mutableListOf<SegmentConsumo>()
            for (i in 1 until sorted.size) {
                val before = sorted[i - 1]
                val after = sorted[i]
                val dkm = after.km - before.km
                // Skips pairs with equal or decreasing km, which would divide by zero or give a
                // negative distance, and refuels with no liters. The first refuel of a group never
                // forms a segment.
                if (dkm <= 0 || after.liters <= 0.0) continue
                // For example, 40 liters after 500 km gives 8.0 L/100 km.
                val lpc = (after.liters * 100.0) / dkm
                val epl = if (after.liters > 0.0) after.euros / after.liters else 0.0
                segs.add(SegmentConsumo(
                    refuel = after,
                    prevKm = before.km,
                    kmSegment = dkm,
                    litersPer100 = lpc,
                    euroPerLiter = epl
                ))
            }
            val last5 = segs.takeLast(5)
            val avgCons = if (last5.isEmpty()) null else last5.map { it.litersPer100 }.average()
            // The price average drops segments priced at zero and is null when none are left.
            val avgPrice = if (last5.isEmpty()) null
                else last5.map { it.euroPerLiter }.filter { it > 0.0 }.let {
                    if (it.isEmpty()) null else it.average()
                }
            out[fuel] = Summary(
                fuelType = fuel,
                segments = segs,
                avgLitersPer100Last5 = avgCons,
                avgEuroPerLiter = avgPrice,
                totalLiters = list.sumOf { it.liters },
                totalEuros = list.sumOf { it.euros }
            )
        }
        return out
    }
}
