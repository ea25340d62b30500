package com.pelrolin.cerca.assistant

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Calcula el estado de cada mantenimiento de un vehículo y qué alertas mostrar.
 */
object MaintenanceCalculator {

    enum class Severity { OVERDUE, HIGH, MEDIUM, LOW, NONE }

    data class DueStatus(
        val type: MaintenancePlan.MaintenanceType,
        val lastServiceKm: Int?,
        val lastServiceDate: LocalDate?,
        val nextKm: Int?,
        val nextDate: LocalDate?,
        val kmRemaining: Int?,
        val daysRemaining: Long?,
        /** Previsto a mano por el usuario. */
        val planned: Boolean = false,
        /**
         * Toca por intervalo, pero NO hay revisión anotada y el plazo ya venció.
         * [nextKm]/[nextDate] son el km/fecha en que tocaba.
         */
        val neverDone: Boolean = false,
    ) {
        val isOverdue: Boolean
            get() = (kmRemaining != null && kmRemaining < 0) ||
                    (daysRemaining != null && daysRemaining < 0)

        /** Severidad: la más urgente entre el avance por km y por tiempo. */
        fun severity(): Severity {
            // A reading of 4999 km left gives LOW, and 5000 km or more gives no km severity.
            val sevKm = when {
                kmRemaining == null -> null
                kmRemaining < 0 -> Severity.OVERDUE
                kmRemaining < 500 -> Severity.HIGH
                kmRemaining < 2000 -> Severity.MEDIUM
                kmRemaining < 5000 -> Severity.LOW
                else -> null
            }
            val sevDays = when {
                daysRemaining == null -> null
                daysRemaining < 0 -> Severity.OVERDUE
                daysRemaining < 15 -> Severity.HIGH
                daysRemaining < 30 -> Severity.MEDIUM
                daysRemaining < 60 -> Severity.LOW
                else -> null
            }
            // Severity is declared from most to least urgent, so minOrNull picks the more urgent
            // of the km and day results. Reordering the enum changes this. It is NONE when both
            // are null or beyond the LOW limits.
            return listOfNotNull(sevKm, sevDays).minOrNull() ?: Severity.NONE
        }
    }

    /**
     * Estado por tipo de mantenimiento: primero los previstos a mano sin registro,
     * luego los no registrados según intervalo y al final los registrados
     * (última revisión + intervalo). La ITV queda fuera.
     */
    fun statusFor(
        vehicle: CocheStore.Vehicle,
        services: List<CocheStore.Service>,
        today: LocalDate = LocalDate.now(),
    ): List<DueStatus> {
        // A service covering several types is listed under each of them.
        val byType: Map<String, List<CocheStore.Service>> = services
            .flatMap { s -> s.allTypes.map { it to s } }
            .groupBy({ it.first }, { it.second })

        val types = byType.keys
            .filter { it != "itv" }
            .mapNotNull { MaintenancePlan.byId(it) }

        // Previstos a mano para tipos aún sin ninguna revisión anotada.
        val planned = vehicle.plans
            .filterKeys { it !in byType.keys && it != "itv" }
            .mapNotNull { (id, date) ->
                MaintenancePlan.byId(id)?.let { t ->
                    DueStatus(t, null, null, null, date, null,
                              ChronoUnit.DAYS.between(today, date), planned = true)
                }
            }

        // Sin registro ni previsión: el plazo se cuenta desde 0 km / el año del vehículo.
        val unrecorded = MaintenancePlan.forFuel(vehicle.fuelType)
            .filter {
                it.id != "itv" && it.id !in byType.keys &&
                    it.id !in vehicle.plans.keys && !isOff(vehicle, it.id)
            }
            .mapNotNull { t ->
                val (dk, dm) = intervalFor(vehicle, t)
                val nextKm = dk?.takeIf { it > 0 }
                // The year must be above 1900 to count from 1 January of that year. For example,
                // 2018 with 12 months is due 2019-01-01.
                val nextDate = dm?.takeIf { it > 0 && vehicle.year > 1900 }
                    ?.let { LocalDate.of(vehicle.year, 1, 1).plusMonths(it.toLong()) }
                if (nextKm == null && nextDate == null) {
                    null
                } else {
                    val kmRem = nextKm?.let { it - vehicle.km }
                    val daysRem = nextDate?.let { ChronoUnit.DAYS.between(today, it) }
                    var st = DueStatus(t, null, null, nextKm, nextDate, kmRem, daysRem)
                    // neverDone is set only once the km or the date deadline has already passed.
                    if (st.isOverdue) st = st.copy(neverDone = true)
                    st
                }
            }

        val recorded = types.mapNotNull { t ->
            val last = byType[t.id]?.maxWithOrNull(
                compareBy<CocheStore.Service> { it.date }.thenBy { it.km })
            // A remindOff flag on the latest service hides this type even when an interval exists.
            if (last?.remindOff == true || isOff(vehicle, t.id)) return@mapNotNull null
            val (dk, dm) = intervalFor(vehicle, t)
            val lastKm = last?.km
            val lastDate = last?.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // Los recordatorios propios de la revisión solo valen si cubre un único tipo.
            val single = last?.extraTypes?.isEmpty() == true
            // Reminders set on the latest service only override the type's interval when that
            // service has an empty extraTypes list. A null extraTypes counts as multi-type. Zero
            // or negative intervals are dropped.
            val kmInterval = ((if (single) last?.remindKm else null) ?: dk)?.takeIf { it > 0 }
            val monthsInterval = ((if (single) last?.remindMonths else null) ?: dm)?.takeIf { it > 0 }
            if (kmInterval == null && monthsInterval == null) return@mapNotNull null
            // For example, a last service at 30000 km with a 15000 km interval is due at 45000 km.
            // At 46000 km that leaves -1000, which is OVERDUE. With no recorded km it counts from
            // 0.
            val nextKm = kmInterval?.let { intv -> (lastKm ?: 0) + intv }
            // A missing or unparsable date falls back to 1 January of the vehicle year, clamped to
            // no earlier than 1900.
            val baseline = lastDate ?: LocalDate.of(vehicle.year.coerceAtLeast(1900), 1, 1)
            val nextDate = monthsInterval?.let { m -> baseline.plusMonths(m.toLong()) }
            val kmRem = nextKm?.let { it - vehicle.km }
            val daysRem = nextDate?.let { ChronoUnit.DAYS.between(today, it) }
            DueStatus(t, lastKm, lastDate, nextKm, nextDate, kmRem, daysRem)
        }

        return planned + unrecorded + recorded
    }

    /** Intervalo (km, meses): el propio del vehículo si lo hay y no está desactivado; si no, el del tipo. */
    fun intervalFor(v: CocheStore.Vehicle, t: MaintenancePlan.MaintenanceType): Pair<Int?, Int?> =
        v.ownInterval(t.id)?.takeIf { !it.third }?.let { it.first to it.second }
            ?: (t.kmInterval to t.monthsInterval)

    /** Recordatorio desactivado por el usuario para ese tipo. */
    fun isOff(v: CocheStore.Vehicle, typeId: String): Boolean =
        v.ownInterval(typeId)?.third == true

    /** Texto para un .neverDone: por qué se pasó de plazo. */
    fun neverDoneText(st: DueStatus): String {
        // When both the km and the date deadlines have passed, both reasons are joined with " y ".
        val reasons = buildList {
            if (st.kmRemaining != null && st.kmRemaining < 0 && st.nextKm != null)
                add("tocaba a los ${"%,d".format(Locale("es", "ES"), st.nextKm)} km")
            if (st.daysRemaining != null && st.daysRemaining < 0 && st.nextDate != null)
                add("por antigüedad desde ${st.nextDate.year}")
        }
        return "sin registro · ${reasons.joinToString(" y ")} — hay que programarlo"
    }

}
