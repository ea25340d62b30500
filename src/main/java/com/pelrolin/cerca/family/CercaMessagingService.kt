package com.pelrolin.cerca.family

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrolin.cerca.service.FlightNotifier
import com.pelrolin.cerca.service.MomentNotifier
import com.pelrolin.cerca.service.RingHelper
import com.pelrolin.cerca.service.SafetyNotifier
import com.pelrolin.cerca.ui.PhotoRequestActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles inbound FCM pushes, dispatching on the data payload's `kind`.
 *
 * Kinds:
 *  - "moment", "moment_comment"                         → MomentNotifier
 *  - "flight"                                           → FlightNotifier
 *  - "wallapop_alert"                                   → ignored
 *  - "vault_changed", "vault_pending"                   → VaultSync
 *  - "photo_request"                                    → PhotoRequestActivity
 *  - "ring"                                             → RingHelper
 *  - "member_place"                                     → MemberWatches
 *  - "sos", "sos_stop", "member_arrived", "member_battery" → SafetyNotifier
 *  - anything else (or no kind)                         → catch-up via ChatInboxPoller
 */
class CercaMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later pushes. The IO
     * dispatcher runs the network and poll work off the main thread, and onMessageReceived returns
     * without waiting for it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        Log.i("CercaFcm", "onNewToken")
        // Re-upload so the backend always has the current token on file.
        CercaFcm.uploadTokenToBackend(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing "kind" gives null, which falls through to the catch-up branch in the else
        // case.
        val kind = data["kind"]

        when (kind) {
            "flight" -> FlightNotifier.post(applicationContext, data)
            "moment", "moment_comment" -> MomentNotifier.post(applicationContext, data)
            "wallapop_alert" -> {
                // Ignored.
            }
            // A vault entry changed or is waiting: sync now.
            "vault_changed", "vault_pending" ->
                VaultSync.requestSync(applicationContext, 0L)
            "photo_request" -> {
                // Hand off to PhotoRequestActivity, which presents the request.
                val requestId = data["request_id"] ?: return
                // Only request_id is required. Without it the whole handler returns above, while a
                // missing label falls back to "Factura".
                val label = data["label"] ?: "Factura"
                PhotoRequestActivity.notify(
                    applicationContext, requestId, label,
                )
            }
            "ring" -> {
                // Someone in the circle rang us: pull the pending list so we
                // can show the caller's name, then ring.
                scope.launch {
                    // With no identity, an unregistered device or a blank token, the push is
                    // dropped and nothing rings.
                    val id = CercaIdentityStore.identity.value ?: return@launch
                    if (!id.registered || id.token.isBlank()) return@launch
                    val client = CercaApi(token = id.token)
                    // A failed call becomes null through getOrNull. Only the first pending request
                    // rings, and an empty or failed list rings nothing.
                    val ringList = client.ringPending().getOrNull()
                    val req = ringList?.firstOrNull()
                    if (req != null) {
                        RingHelper.ringNow(applicationContext, req.fromDisplayName)
                    }
                }
            }
            "member_place" -> {
                // A member entered or left one of our watched places.
                MemberWatches.onPush(
                    applicationContext, data,
                )
            }
            // Safety: SOS alarm + arrival / battery notifications.
            "sos", "sos_stop", "member_arrived", "member_battery" ->
                SafetyNotifier.onPush(
                    applicationContext, data,
                )
            else -> {
                // Unknown or missing kind: trigger mailbox catch-up in
                // case there are pending rows we haven't pulled yet.
                scope.launch {
                    // Any failure of the poll is swallowed so a catch-up push can never crash the
                    // service.
                    try { ChatInboxPoller.pollNow(applicationContext) } catch (_: Throwable) {}
                }
            }
        }
    }
}
