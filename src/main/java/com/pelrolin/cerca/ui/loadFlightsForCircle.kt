package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/**
 * Nothing is caught here, so exceptions from loadFlights reach the caller.
 */
private suspend fun SummaryFragment.loadFlightsForCircle(api: CercaApi, circleId: String) = loadFlights(api, circleId)
