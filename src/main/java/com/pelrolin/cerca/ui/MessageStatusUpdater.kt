/*
 * Copies a chat message with its state replaced; every other field stays unchanged.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.ChatStore

internal class MessageStatusUpdater(private val state: ChatStore.ChatMessage.State) : (ChatStore.ChatMessage) -> ChatStore.ChatMessage {
    override fun invoke(m: ChatStore.ChatMessage) = m.copy(state = state)
}
