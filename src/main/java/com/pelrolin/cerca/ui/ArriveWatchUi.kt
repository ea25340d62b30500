/*
 * Lets the user choose a place and asks the server to alert them when a circle member arrives
 * there. One coroutine on the activity's lifecycle scope builds the choices in a fixed order. Your
 * own last location comes first, then the circle's shared places, then places saved in the local
 * database. Local places are added only when no earlier option has the same label. Tapping a row
 * starts a second coroutine that creates the alert and reports the outcome in a toast.
 */
package com.pelrolin.cerca.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.service.SosManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Elige PARA QUÉ LUGAR avisar ("donde estás tú", los lugares del círculo o
 * tus lugares guardados) y da de alta el aviso de llegada.
 */
object ArriveWatchUi {

    private data class Option(val label: String, val lat: Double, val lng: Double, val radius: Double)

    fun pick(act: AppCompatActivity, api: CercaApi, circleId: String, memberDeviceId: String, memberName: String) {
        /**
         * Greets the member by first word only, so "  Ana María" becomes "Ana"; if that word is
         * blank, the full name is used as given.
         */
        val who = memberName.trim().split(" ").firstOrNull()?.takeIf { it.isNotBlank() } ?: memberName
        act.lifecycleScope.launch {
            val opts = mutableListOf<Option>()
            SosManager.lastLocation(act)?.let { opts += Option("Donde estoy yo ahora", it.latitude, it.longitude, 150.0) }
            api.sharedPlaces(circleId).getOrNull()?.let { a ->
                for (i in 0 until a.length()) {
                    val p = a.getJSONObject(i)
                    opts += Option(p.optString("name"), p.getDouble("lat"), p.getDouble("lng"), p.optDouble("radius_m", 150.0))
                }
            }
            // The local query runs on the IO dispatcher, and any failure becomes an empty list, so
            // the options already gathered are still offered.
            val mine = withContext(Dispatchers.IO) { runCatching { ParkingDatabase.get(act).placeDao().all() }.getOrDefault(emptyList()) }
            // Matching ignores case, so a saved "casa" is dropped when a shared "Casa" exists, and
            // the shared entry's coordinates are kept.
            mine.forEach { p -> if (opts.none { it.label.equals(p.name, true) }) opts += Option(p.name, p.lat, p.lng, p.radiusM.toDouble()) }
            if (opts.isEmpty()) {
                Toast.makeText(act, "Aún no hay lugares guardados ni sé dónde estás", Toast.LENGTH_LONG).show()
                return@launch
            }
            AlertDialog.Builder(act)
                .setTitle("Avísame cuando $who llegue a…")
                .setItems(opts.map { it.label }.toTypedArray()) { _, i ->
                    val o = opts[i]
                    // Index 0 is your own spot only when a location was found; otherwise it is a
                    // shared place, which is why the label prefix is checked too.
                    val placeName = if (i == 0 && o.label.startsWith("Donde estoy")) "donde estás tú" else o.label
                    act.lifecycleScope.launch {
                        // Radius is clamped to 80–1000 m, so 50 becomes 80 and 5000 becomes 1000;
                        // a true result means the member is already inside it.
                        api.arriveCreate(memberDeviceId, o.lat, o.lng, o.radius.coerceIn(80.0, 1000.0), placeName)
                            .onSuccess { already ->
                                Toast.makeText(
                                    act,
                                    if (already) "$who ya está allí" else "Te avisaremos cuando $who llegue a $placeName",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                            .onFailure { Toast.makeText(act, "No se pudo poner el aviso: ${it.message?.take(80)}", Toast.LENGTH_LONG).show() }
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }
}
