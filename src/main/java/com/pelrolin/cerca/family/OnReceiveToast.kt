package com.pelrolin.cerca.family

import android.content.BroadcastReceiver
import android.content.Context
import android.widget.Toast

internal fun showDecisionToast(context: Context, ok: Boolean, grant: Boolean, pending: BroadcastReceiver.PendingResult) {
    // Muestra el resultado de la decisión y cierra el pending del receiver.
    Toast.makeText(
        context,
        if (!ok) "No se pudo completar. Inténtalo de nuevo con conexión."
        else if (grant) "Dispositivo autorizado" else "Dispositivo rechazado",
        Toast.LENGTH_LONG
    ).show()
    // finish() runs only after show(), so the broadcast is kept alive until the result has been
    // shown.
    pending.finish()
}
