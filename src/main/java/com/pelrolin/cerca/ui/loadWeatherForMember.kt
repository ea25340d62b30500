package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.family.CercaApi

/**
 * Only the member's lat and lng go to loadWeather; nothing is caught here.
 */
private suspend fun SummaryFragment.loadWeatherForMember(ctx: Context, m: CercaApi.MemberLocation) =
    loadWeather(ctx, m.lat, m.lng)
