package com.pelrolin.cerca.ui

/**
 * Wraps launchCameraVideo as a no-argument function value.
 */
internal class CameraVideoAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() = activity.launchCameraVideo()
}
