package com.pelrolin.cerca.ui

/**
 * Wraps showAudioRecorder as a no-argument function value.
 */
internal class AudioRecorderAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() = activity.showAudioRecorder()
}
