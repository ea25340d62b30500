/*
 * Finds the circle to summarise, then starts child loads and polls member locations for that
 * circle. Because every child runs inside this coroutineScope, the function returns only when all
 * of them end or the scope is cancelled. Fuel and weather load at most once each, guarded by local
 * flags.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.widget.TextView
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun loadCircleSummary(ctx: Context, api: CercaApi, fragment: SummaryFragment, identity: CercaIdentityStore.Identity)  = coroutineScope {
    // The stored active circle wins; otherwise the first listed circle is used. A failed or empty
    // listing gives null, which shows the message and returns early.
    val circleId = ActiveCircleStore.get(ctx)
        ?: api.listCircles().getOrNull()?.firstOrNull()?.circleId
        ?: run {
            (fragment.subs["circle"] as TextView?)?.text = "No estás en ningún círculo"
            return@coroutineScope
        }

    launch { loadEventsForCircle(fragment, api, circleId) }
    launch { loadFlightsForCircle(fragment, api, circleId) }

    var fuelLoaded = false
    var weatherLoaded = false
    // Refresca las ubicaciones del círculo cada 30 s mientras el scope siga activo
    while (isActive) {
        api.circleLatestLocations(circleId).onSuccess { all ->
            val members = CercaApi.enElCirculo(all, identity.deviceId)
            fragment.renderPeople(members)
            val myself = members.find { it.deviceId == identity.deviceId } ?: members.firstOrNull()
            // The flag is set before launching so later polls don't start a second load. Weather
            // also requires fragment.calma, and its flag stays false until calma is true.
            if (!fuelLoaded && myself != null) { fuelLoaded = true; launch { loadFuel(fragment, ctx, myself) } }
            if (fragment.calma && !weatherLoaded && myself != null) {
                weatherLoaded = true
                launch { loadWeather(fragment, ctx, myself) }
            }
        }
        // A failed fetch skips rendering but the loop keeps polling.
        delay(30_000)
    }
}
