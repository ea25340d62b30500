package com.pelrolin.cerca.ui

import com.google.android.gms.tasks.OnFailureListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Fallback for [LocationResumer]: if the location lookup fails, resume
 * the continuation with `null` rather than throwing.
 */
private class FailureResumer(
    private val cont: CancellableContinuation<Pair<Double, Double>?>
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        // The exception is dropped, so callers can't tell a failed lookup from an unknown
        // location.
        cont.resume(null)
    }
}
