/*
 * Keeps the circle map fresh until the coroutine is cancelled. Each pass fetches the circle's
 * latest locations. On success it renders what enElCirculo returns for this device's id. On
 * failure it shows a retrying status. Then it waits pollDelayMs before the next pass.
 */
package com.pelrolin.cerca.ui

import android.view.View
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CircleMapActivity.pollCircle(api: CercaApi, circleId: String, me: CercaIdentityStore.Identity) {
    while (coroutineContext.isActive) {
        val r = api.circleLatestLocations(circleId); if (r.isSuccess) render(CercaApi.enElCirculo(r.getOrThrow(), me.deviceId))
        if (r.isFailure) { status.text = "Sin conexi\u00f3n \u2014 reintentando\u2026"; status.visibility = View.VISIBLE }
        // The wait is also where cancellation surfaces, because delay throws once the coroutine is
        // cancelled.
        delay(pollDelayMs)
    }
}
