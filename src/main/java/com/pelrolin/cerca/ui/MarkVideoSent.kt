/*
 * Function object that maps a chat message to a copy marked SENT; other fields carry over.
 */
package com.pelrolin.cerca.ui

internal object MarkVideoSent : (com.pelrolin.cerca.family.ChatStore.ChatMessage) -> com.pelrolin.cerca.family.ChatStore.ChatMessage {
    override fun invoke(it: com.pelrolin.cerca.family.ChatStore.ChatMessage) =
        it.copy(state = com.pelrolin.cerca.family.ChatStore.ChatMessage.State.SENT)
}
