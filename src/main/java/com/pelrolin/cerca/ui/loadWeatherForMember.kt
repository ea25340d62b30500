/*
 * Calls the fragment's loadWeather with the member's latitude and longitude and returns its
 * result.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.family.CercaApi

internal suspend fun loadWeather(fragment: SummaryFragment, ctx: Context, m: CercaApi.MemberLocation) =
    fragment.loadWeather(ctx, m.lat, m.lng)
