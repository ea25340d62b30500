package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.RouteShareSync

/** Sincroniza las rutas del círculo [cid]; el resultado se ignora. */
private suspend fun RoutesDayPanel.syncCircle(cid: String) {
    // Exceptions thrown by sync are not caught here and reach the caller.
    RouteShareSync.sync(ctx, cid)
}
