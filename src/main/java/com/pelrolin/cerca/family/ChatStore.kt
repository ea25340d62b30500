package com.pelrolin.cerca.family

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial de chat por conversación (1:1, identificada por el deviceId del
 * otro). Persistido en SharedPreferences como un array JSON por peer, ordenado
 * por timestamp del mensaje (cronológico).
 */
object ChatStore {

    private const val PREFS = "cerca_chat"
    /**
     * Lives in the same preferences file as the chats. getSince returns 0 when it was never set.
     */
    private const val KEY_SINCE = "since_ms"

    /**
     * Set to the wall-clock time (or one past the previous value, whichever is larger) after every
     * write except clearConversation, so observers know to
     * reload; the value only signals a change.
     */
    private val _appendTick = MutableStateFlow(0L)

    val appendTick: StateFlow<Long> = _appendTick.asStateFlow()

    data class ChatMessage(
        val id: String,
        val direction: Direction,
        val text: String,
        val timestampMs: Long,
        val state: State = if (direction == Direction.OUT) State.SENDING else State.READ,
    ) {
        enum class Direction { IN, OUT }
        enum class State { SENDING, SENT, DELIVERED, READ }

        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("dir", direction.name)
            put("text", text)
            put("ts", timestampMs)
            put("state", state.name)
        }

        companion object {
            /**
             * An unknown "dir" value makes valueOf throw, and conversationWith then returns an
             * empty list for the whole conversation.
             */
            fun fromJson(o: JSONObject) = ChatMessage(
                id = o.getString("id"),
                direction = Direction.valueOf(o.optString("dir", Direction.IN.name)),
                text = o.getString("text"),
                timestampMs = o.getLong("ts"),
                state = runCatching { State.valueOf(o.optString("state")) }
                    .getOrElse {
                        // Compat: mensajes guardados sin estado.
                        // IN se toman como leídos; OUT → SENT.
                        if (o.optString("dir") == Direction.OUT.name) State.SENT
                        else State.READ
                    },
            )
        }
    }

    fun conversationWith(context: Context, peerDeviceId: String): List<ChatMessage> {
        // One key per peer, "chat:<deviceId>". A missing key or any unparseable entry yields an
        // empty list.
        val raw = prefs(context).getString("chat:$peerDeviceId", null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { ChatMessage.fromJson(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    /** Agrega un mensaje (dedupe por id) y actualiza appendTick. */
    fun append(context: Context, peerDeviceId: String, msg: ChatMessage) {
        val current = conversationWith(context, peerDeviceId).toMutableList()
        // Duplicate ids are ignored, so a redelivered message changes nothing and does not bump
        // appendTick.
        if (current.any { it.id == msg.id }) return
        current.add(msg)
        // sortBy is stable, so messages with equal timestamps keep their arrival order.
        current.sortBy { it.timestampMs }
        val arr = JSONArray()
        current.forEach { arr.put(it.toJson()) }
        prefs(context).edit().putString("chat:$peerDeviceId", arr.toString()).apply()
        _appendTick.update { maxOf(it + 1, System.currentTimeMillis()) }
    }

    /** Borra el historial completo de una conversación. */
    fun clearConversation(context: Context, peerDeviceId: String) {
        prefs(context).edit().remove("chat:$peerDeviceId").apply()
        // A diferencia del resto, no actualiza appendTick.
    }

    /** Actualiza un mensaje en su lugar (estado / contenido de edición). */
    fun update(
        context: Context,
        peerDeviceId: String,
        id: String,
        transform: (ChatMessage) -> ChatMessage,
    ) {
        // The list is not re-sorted, so a transform that changes timestampMs leaves the message in
        // place. An unknown id still rewrites the list and bumps appendTick.
        val list = conversationWith(context, peerDeviceId).map { if (it.id == id) transform(it) else it }
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs(context).edit().putString("chat:$peerDeviceId", arr.toString()).apply()
        _appendTick.update { maxOf(it + 1, System.currentTimeMillis()) }
    }

    /** Elimina un mensaje individual de la conversación. */
    fun remove(context: Context, peerDeviceId: String, id: String) {
        // An unknown id still rewrites the list and bumps appendTick.
        val list = conversationWith(context, peerDeviceId).filterNot { it.id == id }
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs(context).edit().putString("chat:$peerDeviceId", arr.toString()).apply()
        _appendTick.update { maxOf(it + 1, System.currentTimeMillis()) }
    }

    // Marca de tiempo guardada bajo KEY_SINCE.
    fun getSince(context: Context): Long = prefs(context).getLong(KEY_SINCE, 0L)
    fun setSince(context: Context, sinceMs: Long) {
        prefs(context).edit().putLong(KEY_SINCE, sinceMs).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
