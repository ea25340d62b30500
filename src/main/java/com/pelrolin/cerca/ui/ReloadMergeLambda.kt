/*
 * Joins two segment lists ordered by startMs; ties keep a's items before b's.
 */
package com.pelrolin.cerca.ui

internal class ReloadMergeLambda {
    suspend operator fun invoke(a: List<RoutesDayPanel.Segment>, b: List<RoutesDayPanel.Segment>): List<RoutesDayPanel.Segment> =
        (a + b).sortedBy { it.startMs }
}
