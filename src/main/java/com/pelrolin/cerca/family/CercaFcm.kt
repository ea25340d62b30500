/*
 * Uploads a push token to the backend in the background, authorized with the stored identity's
 * session token; failures are only logged.
 */
package com.pelrolin.cerca.family

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sube al backend el token de push de este dispositivo. */
object CercaFcm {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun uploadTokenToBackend(token: String) {
        val id = CercaIdentityStore.identity.value ?: return
        // Skips unregistered identities and blank session tokens.
        if (!id.registered || id.token.isBlank()) return
        scope.launch {
            CercaApi(token = id.token).updateFcmToken(token).onFailure { Log.w("CercaFcm", "upload", it) }
        }
    }
}
