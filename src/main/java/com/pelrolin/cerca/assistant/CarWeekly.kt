package com.pelrolin.cerca.assistant

import android.content.Context

import com.pelrolin.cerca.db.ParkingDatabase

import java.time.LocalDate
import java.time.ZoneId

/**
 * Resumen semanal (y anual) del coche. Agrupa, por vehículo, los repostajes
 * (CocheStore) y los kilómetros (RouteEntity con `mode = "vehicle"`), y
 * estima el ahorro de usar GLP frente a gasolina.
 */
object CarWeekly {

    /** Kilómetros recorridos en [start..end] según las lecturas del
     *  odómetro de los repostajes: desde la mayor lectura anterior al
     *  periodo (o la menor dentro de él) hasta la mayor dentro del periodo. */
    fun kmFromRefuels(
        refuels: List<CocheStore.Refuel>,
        start: LocalDate,
        end: LocalDate
    ): Int {
        // Refuels with an unparseable date or no odometer reading (km <= 0) are ignored. They
        // cannot act as a baseline or an end point.
        val dated = refuels.mapNotNull { r -> parse(r.date)?.let { it to r } }
            .filter { (_, r) -> r.km > 0 }
        val inRange = dated.filter { (d, _) -> !d.isBefore(start) && !d.isAfter(end) }
            .map { it.second }
        if (inRange.isEmpty()) return 0
        val beforeStart = dated.filter { (d, _) -> d.isBefore(start) }
            .maxByOrNull { (_, r) -> r.km }?.second?.km
        // With no reading before the period, the lowest reading inside it is the baseline.
        // Example: readings of 12000 before the period and 12400 and 12800 inside it give 800 km.
        // Without the 12000 reading, the result is 400 km.
        val fromKm = beforeStart ?: inRange.minOf { it.km }
        val toKm = inRange.maxOf { it.km }
        // A reading before the period that is higher than every reading inside it would give a
        // negative distance. Such a case is reported as 0.
        return (toKm - fromKm).coerceAtLeast(0)
    }

    /** Precio medio real de la gasolina repostada desde [since], o null si
     *  no hay litros de gasolina en ese intervalo. */
    fun ownPrice95(refuels: List<CocheStore.Refuel>, since: LocalDate): Double? {
        val gas = refuels.filter {
            it.fuelType == CocheStore.FuelType.GASOLINA && it.liters > 0 && it.euros > 0 &&
                parse(it.date)?.let { d -> !d.isBefore(since) } == true
        }
        val liters = gas.sumOf { it.liters }
        // Total euros divided by total litres, so the average is weighted by the litres of each
        // refuel.
        return if (liters > 0) gas.sumOf { it.euros } / liters else null
    }

    const val GLP_PER_GAS_LITER = 1.2 // fallback si no hay un ratio realista

    /**
     * Ratio entre el consumo de GLP y el de gasolina (L/100 km) del coche,
     * o null si faltan datos o el ratio no está entre 1.05 y 1.5.
     */
    fun ratioOrNull(lGlp: Double?, lGas: Double?): Double? {
        if (lGlp == null || lGas == null || lGas <= 0 || lGlp <= 0) return null
        val r = lGlp / lGas
        // Outside this range the ratio is treated as unrealistic. The caller then uses
        // GLP_PER_GAS_LITER, and realRatio is false.
        return if (r in 1.05..1.5) r else null
    }

    /** Ahorro estimado: lo que habría costado con gasolina menos lo gastado
     *  en GLP. */
    fun saving(
        glpLiters: Double,
        glpEuros: Double,
        lGlp: Double?,
        lGas: Double?,
        price95: Double?
    ): Saving? {
        if (glpLiters <= 0 || price95 == null || price95 <= 0) return null
        val ratio = ratioOrNull(lGlp, lGas)
        // Converts the GLP litres into the petrol litres that would have covered the same
        // distance. Example: 60 L of GLP at a ratio of 1.2 is 50 L of petrol, which costs 80 € at
        // 1.6 €/L. The saving is 80 € minus the euros spent on GLP.
        val litersGas = glpLiters / (ratio ?: GLP_PER_GAS_LITER)
        val gasEuros = litersGas * price95
        return Saving(gasEuros - glpEuros, gasEuros, glpEuros, ratio != null)
    }

    data class Saving(
        val euros: Double,
        val gasEuros: Double,
        val glpEuros: Double,
        val realRatio: Boolean
    )

    /** Gasto total por tipo de combustible en un periodo. */
    data class FuelLine(
        val fuel: CocheStore.FuelType,
        val refuels: Int,
        val liters: Double,
        val euros: Double
    )

    /** Resumen de un coche en un periodo (semana o acumulado del año). */
    data class Period(
        val start: LocalDate,
        val end: LocalDate,
        val km: Int,
        val kmFromTrips: Boolean,
        val euros: Double,
        val refuels: Int,
        val fuels: List<FuelLine>,
        val saving: Saving?
    ) {
        val hasActivity: Boolean get() = km > 0 || refuels > 0
    }

    data class CarSummary(
        val car: TripCarAssigner.Car,
        val week: Period,
        val year: Period,
        val consumo: Map<CocheStore.FuelType, Double>,
        val usesGlp: Boolean
    )

    data class Report(
        val start: LocalDate,
        val end: LocalDate,
        val cars: List<CarSummary>,
        val price95: Double?,
        val price95Source: String?
    ) {
        val hasActivity: Boolean get() = cars.any { it.week.hasActivity }
        val totalKm: Int get() = cars.sumOf { it.week.km }
        val totalEuros: Double get() = cars.sumOf { it.week.euros }
        /**
         * The total is null when no car has a saving, which is kept distinct from a saving of 0.
         */
        val totalSaving: Double? get() = cars.mapNotNull { it.week.saving?.euros }.let {
            if (it.isEmpty()) null else it.sum()
        }
    }

    /** Repostajes de un coche dentro del rango, agrupados por tipo de
     *  combustible. */
    fun period(
        refuels: List<CocheStore.Refuel>,
        tripKm: Int,
        start: LocalDate,
        end: LocalDate,
        consumo: Map<CocheStore.FuelType, Double>,
        usesGlp: Boolean,
        price95: Double?
    ): Period {
        val inRange = refuels.filter {
            val d = parse(it.date)
            d != null && !d.isBefore(start) && !d.isAfter(end)
        }
        val fuels = inRange.groupBy { it.fuelType }
            .map { (ft, list) ->
                FuelLine(ft, list.size, list.sumOf { it.liters }, list.sumOf { it.euros })
            }
            .sortedBy { it.fuel.ordinal }
        val glpLine = fuels.firstOrNull { it.fuel == CocheStore.FuelType.GLP }
        // A saving is computed only when the car uses GLP and has GLP refuels in the period.
        val saving = if (usesGlp && glpLine != null)
            saving(glpLine.liters, glpLine.euros, consumo[CocheStore.FuelType.GLP], consumo[CocheStore.FuelType.GASOLINA], price95)
        else null
        // Km del periodo: los kilómetros de los viajes del coche. Si no hay
        // viajes, se estiman desde las lecturas del odómetro.
        val km = if (tripKm > 0) tripKm else kmFromRefuels(refuels, start, end)
        return Period(start, end, km, tripKm > 0, inRange.sumOf { it.euros }, inRange.size, fuels, saving)
    }

    private fun parse(s: String) = runCatching { LocalDate.parse(s) }.getOrNull()

    fun thisWeek(today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        // dayOfWeek runs from 1 (Monday) to 7 (Sunday). A Wednesday (3) steps back 2 days.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        return monday to today
    }

    fun lastWeek(today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        // On a Monday this steps back 1 day to yesterday's Sunday. On a Sunday it steps back 7
        // days, so the week ending today is excluded.
        val lastSunday = today.minusDays(today.dayOfWeek.value.toLong())
        val lastMonday = lastSunday.minusDays(6)
        return lastMonday to lastSunday
    }

    suspend fun build(ctx: Context, start: LocalDate, end: LocalDate): Report {
        // A vehicle listed in several circles is counted once, using the first circleId.
        val cars = TripCarAssigner.allCars(ctx).distinctBy { it.vehicle.id }
        val refuelsByCar = cars.associate { c ->
            c.vehicle.id to CocheStore.refuelsFor(ctx, c.circleId, c.vehicle.id)
        }

        // Kilómetros reales por vehículo desde los viajes (una sola lectura
        // del año, o desde el lunes si la semana empezó el año anterior; semana y año salen de
        // filtrar por inicio de periodo).
        val yearStart = end.withDayOfYear(1)
        val zone = ZoneId.systemDefault()
        val yearStartMs = yearStart.atStartOfDay(zone).toInstant().toEpochMilli()
        val weekStartMs = start.atStartOfDay(zone).toInstant().toEpochMilli()
        // If reading the routes fails, the list is empty and kilometres fall back to odometer
        // readings.
        val allRoutes = runCatching {
            val dao = ParkingDatabase.get(ctx).routeDao()
            dao.closedInRange(
                minOf(yearStartMs, weekStartMs),
                end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            )
        }.getOrDefault(emptyList()).filter { it.mode == "vehicle" }
        val tripWeekKm = HashMap<String, Double>()
        val tripYearKm = HashMap<String, Double>()
        for (r in allRoutes) {
            // Routes with no assigned vehicle count for no car.
            val vid = TripCarAssigner.vehicleIdForRoute(ctx, r.id) ?: continue
            if (r.startMs >= yearStartMs) {
                tripYearKm[vid] = (tripYearKm[vid] ?: 0.0) + r.distanceMeters
            }
            // Only the start is checked for the week, because both periods share the same end.
            if (r.startMs >= weekStartMs) {
                tripWeekKm[vid] = (tripWeekKm[vid] ?: 0.0) + r.distanceMeters
            }
        }

        // Precio real de la gasolina (95) para el ahorro, una vez para todos
        // los coches GLP. Primero tus repostajes de los últimos 120 días; si
        // no hay, la media de las 10 gasolineras más baratas cerca; si
        // tampoco, sin cifra de ahorro.
        val anyGlp = cars.any { usesGlp(it.vehicle.fuelType) }
        // Petrol refuels from all cars are pooled, looking back 120 days from end.
        var price95 = if (anyGlp) ownPrice95(refuelsByCar.values.flatten(), end.minusDays(120)) else null
        var source: String? = if (price95 != null) "tus repostajes de gasolina" else null
        if (price95 == null && anyGlp) {
            price95 = runCatching {
                val (lat, lon) = GasolinaModule.fetchLocation(ctx)
                val avg = GasolinaModule.search(lat, lon, 10, "g95", 10)
                    .stations.map { it.price }.filter { !it.isNaN() && it > 0 }
                if (avg.isEmpty()) null else avg.average()
            }.getOrNull()
            if (price95 != null) source = "media de las 10 gasolineras más baratas cerca"
        }

        val summaries = cars.map { car ->
            val rf = refuelsByCar[car.vehicle.id] ?: emptyList()
            val consumo = com.pelrolin.cerca.assistant.ConsumoCalculator.byFuel(rf)
                .mapNotNull { (f, stats) -> stats.avgLitersPer100Last5?.let { f to it } }.toMap()
            val glp = usesGlp(car.vehicle.fuelType)
            CarSummary(
                car = car,
                week = period(rf, ((tripWeekKm[car.vehicle.id] ?: 0.0) / 1000).toInt(),
                    start, end, consumo, glp, price95),
                year = period(rf, ((tripYearKm[car.vehicle.id] ?: 0.0) / 1000).toInt(),
                    yearStart, end, consumo, glp, price95),
                consumo = consumo,
                usesGlp = glp
            )
        }
        return Report(start, end, summaries, price95, source)
    }

    fun usesGlp(f: CocheStore.FuelType): Boolean =
        f == CocheStore.FuelType.GLP || f == CocheStore.FuelType.BIFUEL_GAS_GLP
}
