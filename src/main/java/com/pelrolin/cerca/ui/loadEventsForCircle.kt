package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/**
 * Nothing is caught here, so exceptions from loadEvents reach the caller.
 */
private suspend fun SummaryFragment.loadEventsForCircle(api: CercaApi, circleId: String) = loadEvents(api, circleId)
