package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RouteEntity

/**
 * Forwards the chosen route to sendRoute unchanged.
 */
internal suspend fun ChatActivity.sendChosenRoute(chosen: RouteEntity) {
    sendRoute(chosen)
}
