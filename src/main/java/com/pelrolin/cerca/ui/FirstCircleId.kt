package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/** First circle id for this user, or null if there are no circles or the request fails. */
internal suspend fun firstCircleId(api: CercaApi): String? =
    api.listCircles().getOrNull()?.firstOrNull()?.circleId
