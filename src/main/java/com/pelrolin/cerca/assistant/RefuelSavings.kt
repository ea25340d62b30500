package com.pelrolin.cerca.assistant

import android.content.Context
import com.pelrolin.cerca.db.ParkingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Ahorro explicado: dos comparativas deterministas.
 *  1) [discount]: lo realmente pagado vs. al precio publicado en esa estación.
 *  2) [vsHome]: lo pagado vs. repostar en la estación más cercana (≤3 km) a TU lugar de casa.
 * Pura/testeable la función de descuento; la de casa usa GasolinaModule + ParkingDatabase.
 */
object RefuelSavings {

    /**
     * The fixed Spanish locale gives decimal commas, e.g. 1,459 €/l.
     */
    private val ES = Locale("es", "ES")

    /**
     * "Descuento: X €" si lo pagado es menor que liters × base; null si no hay descuento real.
     * base = precio/l publicado en esa estación.
     */
    fun discount(liters: Double, basePrice: Double, total: Double): String? {
        val published = RefuelInput.euros(liters, basePrice)
        val ahorro = published - total
        // Differences under one cent count as no discount, and so does paying more than the
        // published price.
        if (ahorro < 0.01) return null
        val perL = total / liters
        return "Descuento: ${eur(ahorro)} (te sale a ${"%.3f".format(ES, perL)} €/l en vez de " +
            "${"%.3f".format(ES, basePrice)})"
    }

    /**
     * Frase de ahorro/coste frente a la estación más cercana (≤3 km) a casa, o null si no hay
     * casa, la búsqueda falla o no hay estación con precio a esa distancia.
     */
    suspend fun vsHome(ctx: Context, fuelKey: String, liters: Double, total: Double, hereName: String?): String? =
        withContext(Dispatchers.IO) {
            // A failed database read is treated as having no places, so the result is null.
            val places = runCatching { ParkingDatabase.get(ctx).placeDao().all() }.getOrDefault(emptyList())
            val home = CasaLugar.de(places) ?: return@withContext null
            val res = runCatching { GasolinaModule.search(home.lat, home.lng, 5, fuelKey, 50) }.getOrNull()
                ?: return@withContext null
            // Stations with an infinite or NaN price are dropped, and only those within 3 km
            // count.
            val nearby = res.stations.filter { !it.price.isInfinite() && !it.price.isNaN() && it.distKm <= 3.0 }
            // Picks the nearest station, not the cheapest.
            val best = nearby.minByOrNull { it.distKm } ?: return@withContext null
            // Title-cases each word, e.g. "ESTACION NORTE" becomes "Estacion Norte", before the
            // case-insensitive comparison with hereName.
            val name = best.rotulo.lowercase(ES).split(" ").joinToString(" ") {
                it.replaceFirstChar { c -> c.titlecase(ES) }
            }
            // Misma estación donde acabas de repostar (a menos de 300 m) → no comparar contra ti mismo.
            if (hereName != null && name.equals(hereName, ignoreCase = true) && best.distKm < 0.3) {
                return@withContext "Has echado en la de casa ($name)"
            }
            val atHome = RefuelInput.euros(liters, best.price)
            val ahorro = atHome - total
            val ref = "Frente a la de casa ($name, ${"%.3f".format(ES, best.price)} €/l)"
            // Anything within one cent either way reads as "lo mismo".
            when {
                ahorro >=  0.01 -> "$ref: ahorras ${eur(ahorro)}"
                ahorro <= -0.01 -> "$ref: pagas ${eur(-ahorro)} más"
                else -> "$ref: lo mismo"
            }
        }

    internal fun eur(v: Double): String = "%.2f €".format(ES, v)
}
