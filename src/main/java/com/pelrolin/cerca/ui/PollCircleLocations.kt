package com.pelrolin.cerca.ui

import android.view.View

import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Bucle de sondeo: lee las últimas posiciones del círculo y pinta el "en el círculo";
// reintenta si falla la red; se detiene al cancelar el scope.
internal suspend fun pollCircleLocations(
    scope: CoroutineScope,
    api: CercaApi,
    circleId: String,
    fragment: CircleMapFragment,
    id: CercaIdentityStore.Identity,
) {
    // A failure doesn't end the loop; each pass, successful or not, waits pollDelayMs before
    // polling again.
    while (scope.isActive) {
        // Results go through enElCirculo with this device id before rendering.
        api.circleLatestLocations(circleId)
            .onSuccess { fragment.render(CercaApi.enElCirculo(it, id.deviceId)) }
            .onFailure { fragment.status.text = "Sin conexión — reintentando…"; fragment.status.visibility = View.VISIBLE }
        delay(fragment.pollDelayMs)
    }
}
