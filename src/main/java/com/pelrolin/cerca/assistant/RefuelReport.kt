package com.pelrolin.cerca.assistant

import android.content.Context
import java.util.Locale

/**
 * Informe de repostaje — función pura: datos → líneas que el asistente lee tal cual.
 * Se nutre de lo que apunta el coche (CocheStore) y del cálculo de consumo (ConsumoCalculator)
 * y mantenimiento (MaintenanceCalculator).
 */
object RefuelReport {

    /** Un apartado = una línea lista para leer en voz alta. */
    data class Report(
        val consumption: List<String>,      // "Gasolina: 5,8 l cada 100 km (este repostaje, 612 km)"
        val costPer100: String?,            // "Te cuesta 0,19 € cada 100 km (en los últimos 1.200 km)" · null si pocos datos
        val revisions: List<String>,        // "ITV: en 22 días" · vigilar/vencidas
    )

    /**
     * Informe del repostaje del coche [car]. [saved] = el repostaje recién apuntado (se resalta en el
     * consumo).
     */
    fun build(
        ctx: Context,
        car: TripCarAssigner.Car,
        saved: CocheStore.Refuel?,
    ): Report {
        /**
         * Re-read the vehicle from the store so fuel type and km are current; the passed-in
         * vehicle is used if the store no longer has it.
         */
        val vehicle = CocheStore.load(ctx, car.circleId).firstOrNull { it.id == car.vehicle.id } ?: car.vehicle
        val refuels = CocheStore.refuelsFor(ctx, car.circleId, vehicle.id)
        val services = CocheStore.servicesFor(ctx, car.circleId, vehicle.id)

        return Report(
            consumption = consumption(refuels, saved?.id, vehicle.fuelType),
            costPer100 = costPer100(refuels),
            revisions = revisions(MaintenanceCalculator.statusFor(vehicle, services)),
        )
    }

    /**
     * Por cada tipo de combustible, el último consumo en l/100, marcando cuál es el recién apuntado.
     * En un bifuel gasolina/GLP, la gasolina se resume con [startingFuel].
     */
    fun consumption(
        refuels: List<CocheStore.Refuel>,
        savedId: String?,
        carFuel: CocheStore.FuelType,
    ): List<String> {
        val byFuel = ConsumoCalculator.byFuel(refuels)
        val fuels = when (carFuel) {
            // A bifuel car always gets two lines, GLP first and then gasoline, even when one of
            // them has no refuels yet.
            CocheStore.FuelType.BIFUEL_GAS_GLP -> listOf(CocheStore.FuelType.GLP, CocheStore.FuelType.GASOLINA)
            else -> if (byFuel.isEmpty()) listOf(carFuel) else byFuel.keys.sortedBy { it.ordinal }
        }
        val bifuel = carFuel == CocheStore.FuelType.BIFUEL_GAS_GLP
        return fuels.map { fuel ->
            if (bifuel && fuel == CocheStore.FuelType.GASOLINA) return@map startingFuel(refuels)
            val report = byFuel[fuel]
            val last = report?.segments?.lastOrNull()
            val name = if (fuel == CocheStore.FuelType.GASOLINA) "Gasolina" else CocheStore.FuelType.label(fuel)
            val withCount = refuels.count { it.fuelType == fuel }
            when {
                withCount == 0 -> "$name: aún sin repostajes apuntados"
                // There are refuels of this fuel but no segment yet, so there is nothing to
                // measure.
                last == null -> "$name: es el primer repostaje apuntado; en el siguiente ya sale el consumo"
                else -> {
                    val last2 = last.refuel.id == savedId
                    val where = if (last2) "este repostaje" else "último dato"
                    // report is non-null here because last came from it. The average is added only
                    // once there are at least two segments.
                    val avg = if (report!!.segments.size >= 2) report.avgLitersPer100Last5?.let { " · media ${dec(it, 1)}" } else null
                    "$name: ${dec(last.litersPer100, 1)} l cada 100 km (${where}, ${km(last.kmSegment)} km)" + (avg ?: "")
                }
            }
        }
    }

    /**
     * Consumo de la gasolina de arranque: litros repostados tras el primer repostaje de gasolina
     * entre los km recorridos desde él hasta el último repostaje apuntado.
     */
    fun startingFuel(refuels: List<CocheStore.Refuel>): String {
        val gas = refuels.filter { it.fuelType == CocheStore.FuelType.GASOLINA }.sortedBy { it.km }
        // The end point is the highest km of any fuel, not just gasoline, since gasoline is only
        // used for starting.
        val lastKm = refuels.maxOfOrNull { it.km } ?: 0
        if (gas.isEmpty()) return "Gasolina (para arrancar): aún sin repostajes apuntados"
        // The first gasoline refuel only sets the starting point, so its litres are left out.
        // Example: gasoline at 10.000 km, 8 l at 10.500, last refuel at 10.800 gives 8 l over 800
        // km = 1,0 l/100.
        val span = lastKm - gas.first().km
        // Below 300 km the figure is too noisy to read out.
        if (gas.size >= 2 && span >= 300) {
            val liters = gas.drop(1).sumOf { it.liters }
            return "Gasolina (para arrancar): ${dec(100 * liters / span, 1)} l cada 100 km (${dec(liters, 0)} l en ${km(span)} km)"
        }
        return "Gasolina (para arrancar): hacen falta dos repostajes para saber cuánta gasta"
    }

    /** Coste estimado por 100 km a partir de los últimos 10 repostajes por km; null si no hay datos suficientes. */
    fun costPer100(refuels: List<CocheStore.Refuel>): String? {
        // The first refuel in the window was burned before the window starts, so its euros are
        // dropped. Example: 30 € at 1.500 km after one at 1.000 km gives 3000/500 = 6,00 €.
        val win = refuels.sortedBy { it.km }.takeLast(10)
        if (win.size < 2) return null
        val dkm = (win.last().km - win.first().km)
        // This also rules out dividing by zero when all refuels share a km.
        if (dkm < 100) return null
        val euros = win.drop(1).sumOf { it.euros }
        val perHundred = euros * 100 / dkm
        return "Te cuesta ${dec(perHundred, 2)} € cada 100 km (en los últimos ${km(dkm)} km)"
    }

    /** Las tres revisiones más urgentes en lenguaje de chofer, con lo que queda. */
    fun revisions(st: List<MaintenanceCalculator.DueStatus>): List<String> =
        st.filter { it.severity() != MaintenanceCalculator.Severity.NONE }
            .sortedBy { it.severity().ordinal }
            .take(3)
            .map { d ->
                val km = d.kmRemaining?.let { if (it < 0) "pasada hace ${km(-it)} km" else "en ${km(it)} km" }
                val days = d.daysRemaining?.let { if (it < 0) "pasada hace ${-it} días" else "en $it días" }
                val rest = when {
                    // Never done takes precedence over any remaining km or days.
                    d.neverDone -> "sin apuntar nunca: hay que programarla"
                    // With both limits, the line reads e.g. "en 500 km o en 22 días".
                    km != null || days != null -> listOfNotNull(km, days).joinToString(" o ")
                    else -> ""
                }
                "${d.type.label}: $rest"
            }

    /**
     * The es-ES locale gives a decimal comma and dot grouping, e.g. 5,8 and 1.200.
     */
    private fun dec(v: Double, decimals: Int) = "%.${decimals}f".format(ES, v)
    private fun km(n: Int) = "%,d".format(ES, n)
    private val ES = Locale("es", "ES")
}
