package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.service.AemetForecast

// Municipality name for the coordinates, or null if the lookup fails.
private suspend fun townName(ctx: Context, lat: Double, lng: Double): String? =
    runCatching { AemetForecast.municipioName(ctx, lat, lng) }.getOrNull()
