/*
 * Returns the message's copy() with state set to SENT, so it can be used as a mapping function
 * over chat messages.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.ChatStore

/** Marca el mensaje como enviado. */
object SentStateMapper : (ChatStore.ChatMessage) -> ChatStore.ChatMessage {
    override fun invoke(it: ChatStore.ChatMessage): ChatStore.ChatMessage =
        it.copy(state = ChatStore.ChatMessage.State.SENT)
}
