/*
 * Copies a chat message, replacing only its text with the edited string.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.ChatStore

internal class EditedMessageUpdater(private val edited: String) : (ChatStore.ChatMessage) -> ChatStore.ChatMessage {
    override fun invoke(m: ChatStore.ChatMessage) = m.copy(text = edited)
}
