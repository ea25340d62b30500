/*
 * Deletes route rid using ParkingRepository.get on the panel's ctx.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingRepository

internal suspend fun RoutesDayPanel.deleteRouteWork(rid: Long) {
    ParkingRepository.get(ctx).deleteRoute(rid)
}
