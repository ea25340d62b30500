package com.pelrolin.cerca.ui

import android.content.Context
import com.pelrolin.cerca.family.CercaApi

/**
 * Only the member's lat and lng go to loadFuel; other fields are ignored.
 */
private suspend fun SummaryFragment.loadFuelForMember(ctx: Context, m: CercaApi.MemberLocation) =
    loadFuel(ctx, m.lat, m.lng)
