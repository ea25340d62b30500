package com.pelrolin.cerca.family

import android.content.BroadcastReceiver
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Aplica la decisión sobre el dispositivo y muestra el resultado en el hilo principal.
internal suspend fun CoroutineScope.decideAndToast(
    context: Context, deviceId: String, pubkey: String, grant: Boolean, pending: BroadcastReceiver.PendingResult
) {
    // Cualquier error de VaultSync cuenta como fallo.
    val ok = try {
        // Passing the application context keeps the receiver's context out of the sync work.
        val appCtx = context.applicationContext
        VaultSync.decide(appCtx, deviceId, pubkey, grant)
    } catch (e: Throwable) {
        // Every failure becomes false, so the failure toast still shows and pending is still
        // finished.
        false
    }
    // Toasts need the main thread.
    launch(Dispatchers.Main) {
        showDecisionToast(context, ok, grant, pending)
    }
}
