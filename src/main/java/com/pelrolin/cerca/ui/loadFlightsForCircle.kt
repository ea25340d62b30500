/*
 * Delegates loading a circle's flights to the fragment's loadFlights, passing api and circleId
 * through.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

internal suspend fun loadFlightsForCircle(fragment: SummaryFragment, api: CercaApi, circleId: String) = fragment.loadFlights(api, circleId)
