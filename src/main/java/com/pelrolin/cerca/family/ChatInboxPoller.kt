package com.pelrolin.cerca.family

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Chat inbox poller. Fetches the server inbox from the stored watermark on a fixed cadence,
 * decrypts each ciphertext envelope, appends it to the local [ChatStore], and ACKs the handled
 * ids.
 *
 * Only one polling job runs at a time via [startPolling]; the [job] ref keeps it bound to the
 * process scope. The watermark is read with [ChatStore.getSince] on every pass, so polling
 * resumes from the last persisted value.
 */
object ChatInboxPoller {

    private const val POLL_INTERVAL_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var job: Job? = null

    /**
     * Starts the polling loop unless one is already active.
     */
    fun startPolling(context: Context) {
        if (job?.isActive == true) return
        val appCtx = context.applicationContext
        job = scope.launch {
            while (isActive) {
                runCatching { pollOnce(appCtx) }
                // Don't let a single failure (transient network, server hiccup) cancel the loop.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Stops the polling loop. */
    fun stopPolling() {
        job?.cancel()
        job = null
    }

    /**
     * One-shot refresh using the same fetch/decrypt/append pipeline as the periodic tick.
     * Failures are swallowed.
     */
    suspend fun pollNow(context: Context) {
        runCatching { pollOnce(context.applicationContext) }
    }

    private suspend fun pollOnce(context: Context) {
        // With no identity, or an unregistered or tokenless one, the pass ends without touching
        // the watermark.
        val id = CercaIdentityStore.identity.value ?: return
        if (!id.registered || id.token.isBlank()) return

        val api = CercaApi(token = id.token)
        val since = ChatStore.getSince(context)
        val pull = api.inbox(since).getOrNull() ?: return
        // An empty pull skips the per-circle directory fetches entirely.
        if (pull.isEmpty()) return

        // Pull the circle member and user directories once per pass; members are used for the
        // peer-name lookup of notifications.
        val circles = api.listCircles().getOrNull().orEmpty()
        val membersByCircle = LinkedHashMap<String, List<CercaApi.CircleMember>>()
        // Need the per-user device map so we (a) canonicalize own multi-device echoes to one
        // thread per peer and (b) recognize self-echo at all.
        val usersByCircle = LinkedHashMap<String, List<CercaApi.CircleUser>>()
        for (c in circles) {
            membersByCircle[c.circleId] = api.circleMembers(c.circleId).getOrNull().orEmpty()
            usersByCircle[c.circleId] = api.circleUsers(c.circleId).getOrNull().orEmpty()
        }
        // If a device id appears in several circles, the last entry read wins.
        val deviceToUser = usersByCircle.values.flatten().flatMap { u ->
            u.devices.map { d -> d.deviceId to u.userId }
        }.toMap()
        // Each user's canonical thread key is the first device of the first entry seen for that
        // user, in circle order; entries with a null user id are ignored.
        val userToCanonicalDevice = usersByCircle.values.flatten()
            .filter { it.userId != null && it.devices.isNotEmpty() }
            .distinctBy { it.userId }
            .associate { it.userId!! to it.devices.first().deviceId }
        // Backfill our user_uuid from the user list if we don't have it yet.
        var myUserId = id.userUuid
        if (myUserId.isNullOrBlank()) {
            val found = deviceToUser[id.deviceId]
            if (!found.isNullOrBlank()) {
                CercaIdentityStore.setUserUuid(context, found)
                myUserId = found
            }
        }

        var maxMs = since
        val handled = mutableListOf<String>()
        val currentPeer = ChatForegroundState.currentPeer.value
        for (msg in pull) {
            // The watermark moves past every pulled message before decryption, so a message that
            // fails to decrypt is still skipped on later passes even though it is never acked.
            maxMs = maxOf(maxMs, msg.createdMs)
            val plaintext = withContext(Dispatchers.Default) {
                runCatching {
                    CercaCrypto.decryptEnvelope(id.privateKey, msg.ciphertextEnvelope)
                }.getOrNull()
            } ?: continue
            val decoded = decodePayload(plaintext)
            val senderUserId = deviceToUser[msg.senderDeviceId]
            // Without a known own user id, no message is treated as a self-echo.
            val isSelfEcho = myUserId != null && senderUserId == myUserId
            // Self-echo from another of my own devices: thread under the wrapped recipient
            // (the peer) so the message lands in the conversation I was sending. Anything that
            // didn't carry a v2 wrapper we can't reliably re-thread, so just ack and drop it.
            val peerDeviceId = if (isSelfEcho) {
                // A peer user with no known device falls back to the raw user id as the thread
                // key.
                decoded.peerUserId?.let { userToCanonicalDevice[it] ?: it }
            } else if (senderUserId != null) {
                userToCanonicalDevice[senderUserId] ?: msg.senderDeviceId
            } else {
                msg.senderDeviceId
            }
            // Only a self-echo without a `p` field reaches this null.
            if (peerDeviceId == null) { handled += msg.messageId; continue }
            // Strip any `:suffix` from the message id so it lines up with the local message id;
            // messages already stored are only acked.
            val itemUuid = msg.messageId.substringBefore(':')
            val thread = ChatStore.conversationWith(context, peerDeviceId)
            // A message already in the thread is acked again but not re-appended, so a redelivered
            // or suffixed duplicate never appears twice.
            if (thread.any { it.id == itemUuid }) {
                handled += msg.messageId
                continue
            }
            val incoming = ChatStore.ChatMessage(
                id = itemUuid,
                direction = if (isSelfEcho) ChatStore.ChatMessage.Direction.OUT else ChatStore.ChatMessage.Direction.IN,
                text = decoded.text,
                timestampMs = msg.createdMs,
                state = if (isSelfEcho) ChatStore.ChatMessage.State.SENT else ChatStore.ChatMessage.State.READ,
            )
            ChatStore.append(context, peerDeviceId, incoming)
            handled += msg.messageId
            // System notification only fires for genuine incoming messages and only when the user
            // isn't already viewing the conversation. The peer name comes from the circle members.
            if (!isSelfEcho && peerDeviceId != currentPeer) {
                // No notification is posted when the peer is not in any fetched member list.
                findSender(membersByCircle, peerDeviceId)?.let { (circleId, member) ->
                    ChatNotifier.postIncoming(
                        context = context,
                        circleId = circleId,
                        senderDeviceId = peerDeviceId,
                        senderName = member.displayName,
                        senderPubkey = member.pubkey,
                        // An attachment or a shared route reads by what it is, not by its wire text.
                        preview = SharedMediaPayload.tryParse(decoded.text)?.let { it.caption ?: "📎 Adjunto" }
                            ?: SharedRoutePayload.tryParse(decoded.text)?.let { "📍 Ruta compartida" } ?: decoded.text,
                        timestampMs = msg.createdMs,
                    )
                }
            }
        }

        // The watermark only moves forward and is saved before the ack, so a failed ack leaves
        // handled ids unacked but not re-fetched from before it.
        if (maxMs > since) ChatStore.setSince(context, maxMs)
        if (handled.isEmpty()) return
        // Acknowledge every handled message id.
        api.ackMessages(handled)
    }

    private data class DecodedPayload(val text: String, val peerUserId: String?)

    /**
     * v=2 payloads are JSON-wrapped: `{"v":2, "t":"text", "p":"<peer-user-uuid>"}`. The `p`
     * field is the wrapped recipient — used to thread own-device echoes back to the conversation
     * they were sending into. Anything not parseable as that shape is treated as a plain string
     * with no peer hint.
     */
    private fun decodePayload(bytes: ByteArray): DecodedPayload {
        val raw = String(bytes, Charsets.UTF_8)
        val trimmed = raw.trimStart()
        if (trimmed.startsWith("{")) {
            runCatching {
                val obj = JSONObject(trimmed)
                // optInt gives 0 when "v" is absent, so only an explicit 2 with a "t" field is
                // unwrapped.
                if (obj.optInt("v") == 2 && obj.has("t")) {
                    val text = obj.getString("t")
                    // A missing or blank "p" becomes null, the same as no peer hint.
                    val peer = obj.optString("p").ifBlank { null }
                    return DecodedPayload(text, peer)
                }
            }
        }
        /**
         * Any parse failure lands here with the untrimmed original string.
         */
        return DecodedPayload(raw, null)
    }

    private fun findSender(
        membersByCircle: Map<String, List<CercaApi.CircleMember>>,
        senderDeviceId: String,
    ): Pair<String, CercaApi.CircleMember>? {
        for ((circleId, members) in membersByCircle) {
            val hit = members.firstOrNull { it.deviceId == senderDeviceId }
            // The first circle in listing order wins when a device belongs to several circles.
            if (hit != null) return circleId to hit
        }
        return null
    }
}
