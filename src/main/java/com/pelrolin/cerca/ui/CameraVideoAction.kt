package com.pelrolin.cerca.ui

/**
 * Wraps launchCameraVideo as a no-argument function value.
 */
private class CameraVideoAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() = activity.launchCameraVideo()
}
