/*
 * Calls the fragment's loadFuel with the member's latitude and longitude and returns its result.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.family.CercaApi

internal suspend fun loadFuel(fragment: SummaryFragment, ctx: Context, m: CercaApi.MemberLocation) =
    fragment.loadFuel(ctx, m.lat, m.lng)
