package com.pelrolin.cerca.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lanza el delete en Dispatchers.IO. */
suspend fun RoutesDayPanel.deleteRouteInBackground(rid: Long) {
    // Suspends the caller until the delete finishes, then resumes on its original dispatcher.
    withContext(Dispatchers.IO) { deleteRouteWork(rid) }
}
