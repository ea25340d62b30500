package com.pelrolin.cerca.family

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks which peer's chat room is currently open, so callers can stay
 * silent for a chat the user is already reading.
 */
object ChatForegroundState {
    private val _currentPeer = MutableStateFlow<String?>(null)
    val currentPeer: StateFlow<String?> = _currentPeer.asStateFlow()

    fun setOpen(peerDeviceId: String) { _currentPeer.value = peerDeviceId }
    /**
     * This clears only if the closing peer is still the open one. A late close from an earlier
     * room then can't wipe a newer open.
     */
    fun setClosed(peerDeviceId: String) {
        if (_currentPeer.value == peerDeviceId) _currentPeer.value = null
    }
}
