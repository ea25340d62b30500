package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.db.ParkingDatabase
import kotlinx.coroutines.flow.first

// Counts stored routes started at or after `since`; any failure yields 0.
private suspend fun countRoutesSince(ctx: Context, since: Long): Int =
    runCatching {
        // first() reads one snapshot of the observed list and stops, rather than following later
        // updates.
        ParkingDatabase.get(ctx).routeDao().observeAll().first().count { it.startMs >= since }
    }.getOrDefault(0)
