package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.service.AemetForecast

// Municipality name for the coordinates, or null if the lookup fails.
internal suspend fun townName(ctx: Context, lat: Double, lng: Double): String? =
    runCatching { AemetForecast.municipioName(ctx, lat, lng) }.getOrNull()
