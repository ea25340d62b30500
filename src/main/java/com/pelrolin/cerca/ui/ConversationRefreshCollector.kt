package com.pelrolin.cerca.ui

// Vuelve a pintar la conversación abierta cuando llega un valor positivo.
internal class ConversationRefreshCollector(private val activity: ChatActivity) :
    kotlinx.coroutines.flow.FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero and negative values are ignored; only positive ones trigger a redraw.
        if (value > 0) activity.renderConversation()
    }
}
