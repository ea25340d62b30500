package com.pelrolin.cerca.ui

import android.location.Location

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with `(lat, lng)` of the last known location,
 * or with `null` when no location is known.
 */
private class LocationResumer(
    private val cont: CancellableContinuation<Pair<Double, Double>?>
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // Resume only once per instance, because resuming the same continuation again throws
        // IllegalStateException.
        if (loc != null) cont.resume(loc.latitude to loc.longitude) else cont.resume(null)
    }
}
