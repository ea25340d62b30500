package com.pelrolin.cerca.assistant

import android.content.Context
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

/**
 * Guarda un repostaje en el historial del coche y recalibra su km. Lógica pura sobre [CocheStore].
 */
object RefuelSaver {

    /** Combustible por defecto según el propio coche (diésel y GLP tal cual; el resto, gasolina). */
    fun defaultFuel(v: CocheStore.Vehicle) = when (v.fuelType) {
        // Bifuel and any other type default to gasoline.
        CocheStore.FuelType.DIESEL -> CocheStore.FuelType.DIESEL
        CocheStore.FuelType.GLP -> CocheStore.FuelType.GLP
        else -> CocheStore.FuelType.GASOLINA
    }

    /** Clave corta del combustible. */
    fun fuelKey(f: CocheStore.FuelType) = when (f) {
        // Every fuel other than diesel and GLP shares the "g95" key.
        CocheStore.FuelType.DIESEL -> "diesel"
        CocheStore.FuelType.GLP -> "glp"
        else -> "g95"
    }

    /** Odómetro sugerido a partir del km del coche y el mayor km de sus repostajes. */
    fun seed(ctx: Context, car: TripCarAssigner.Car): Int {
        // This is null when the car has no refuels yet.
        val keep = CocheStore.refuelsFor(ctx, car.circleId, car.vehicle.id).maxOfOrNull { it.km }
        return RefuelInput.seed(car.vehicle.km, keep)
    }

    /**
     * Guarda el repostaje ([liters] a [price] €/l con el km del odómetro confirmado), lo añade al
     * historial y recalibra el km del coche. Coste = [total] si se dio; si no, litros×precio.
     * [fuel] ya confirmado. Fecha de hoy y, en la nota, la estación o el lugar.
     * Devuelve el repostaje.
     */
    fun save(ctx: Context, car: TripCarAssigner.Car, fuel: CocheStore.FuelType, km: Int, liters: Double, price: Double, stationName: String?, where: String, total: Double? = null): CocheStore.Refuel {
        val euros = total ?: RefuelInput.euros(liters, price)
        // The half-cent margin stops rounding from counting as a discount. Example: 40 l × 1,50 =
        // 60 €; a total of 58 € keeps "surtidor 1,500 €/l" in the note.
        val surcharged = total != null && total < RefuelInput.euros(liters, price) - 0.005
        // Si el total es menor que litros×precio, la nota guarda el precio del surtidor.
        val redNote = if (surcharged) " · surtidor %.3f €/l".format(ES, price) else ""
        // The id is a random UUID. The date is the device's local date in ISO form. The note holds
        // the station with the place in brackets, or otherwise the place with a capital first
        // letter.
        val refuel = CocheStore.Refuel(
            id = UUID.randomUUID().toString(),
            vehicleId = car.vehicle.id,
            date = LocalDate.now().toString(),
            km = km,
            liters = liters,
            euros = euros,
            fuelType = fuel,
            notes = (stationName?.let { "En $it ($where)" } ?: where.replaceFirstChar { it.uppercase() }) + redNote,
            createdAtMs = System.currentTimeMillis(),
        )
        // The refuel keeps the confirmed km even though the car's km is then overwritten.
        CocheStore.addRefuel(ctx, car.circleId, refuel)
        // Recalibra el km del coche con el odómetro apuntado.
        CocheStore.calibrateKm(ctx, car.circleId, car.vehicle.id, km)
        return refuel
    }

    private val ES = Locale("es", "ES")
}
