package com.pelrolin.cerca.assistant

import android.content.Context

/**
 * Coches de todas las carteras (una por círculo) y a qué coche se apuntó cada
 * viaje en vehículo: prefs `cerca_trip_car`, clave `route_<id>` = id del coche.
 */
object TripCarAssigner {

    data class Car(val circleId: String, val vehicle: CocheStore.Vehicle)

    private const val PREFS = "cerca_trip_car"

    /** Los coches de cada círculo guardado en CocheStore (un coche puede repetirse entre círculos). */
    fun allCars(ctx: Context): List<Car> =
        ctx.getSharedPreferences("cerca_coche", Context.MODE_PRIVATE).all.keys.sorted()
            .flatMap { circle -> CocheStore.load(ctx, circle).map { Car(circle, it) } }

    /** Apunta el viaje al coche activo (o al primero) y suma sus km a la cola pendiente. */
    fun onVehicleTrip(ctx: Context, routeId: Long, deltaKm: Int) {
        val cars = allCars(ctx)
        val car = cars.firstOrNull { it.vehicle.isActive } ?: cars.firstOrNull() ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("route_$routeId", car.vehicle.id).apply()
        CocheStore.addPendingKm(ctx, car.circleId, deltaKm)
    }

    fun vehicleIdForRoute(ctx: Context, routeId: Long): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("route_$routeId", null)

    fun vehicleForRoute(ctx: Context, routeId: Long): CocheStore.Vehicle? {
        val id = vehicleIdForRoute(ctx, routeId) ?: return null
        return allCars(ctx).firstOrNull { it.vehicle.id == id }?.vehicle
    }
}
