/*
 * Delegates loading a circle's events to the fragment's loadEvents, passing api and circleId
 * through.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

internal suspend fun loadEventsForCircle(fragment: SummaryFragment, api: CercaApi, circleId: String) = fragment.loadEvents(api, circleId)
