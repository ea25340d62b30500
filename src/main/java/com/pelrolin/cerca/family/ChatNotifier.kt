package com.pelrolin.cerca.family

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.ChatActivity

/**
 * Fires Android notifications for inbound chat messages, one notification
 * slot per sender (so two unrelated peers don't stomp on each other's
 * notification).
 *
 * Channel `cerca_chat_v2` is created here lazily.
 */
object ChatNotifier {

    const val CH_CHAT = "cerca_chat_v2"

    // Old channel — deleted on every ensureChannel() so we don't
    // leave orphaned entries in the user's notification settings.
    const val CH_CHAT_LEGACY = "cerca_chat"

    private const val NOTIF_ID_BASE = 7000

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Best-effort removal of the stale channel.
        try { nm.deleteNotificationChannel(CH_CHAT_LEGACY) } catch (_: Exception) {}
        // Bail if the new channel exists already — Android won't reapply
        // our spec to an existing channel.
        if (nm.getNotificationChannel(CH_CHAT) != null) return
        val notifSound: Uri = Settings.System.DEFAULT_NOTIFICATION_URI
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            CH_CHAT,
            "Mensajes del círculo",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Mensaje entrante de un miembro del círculo"
            enableVibration(true)
            setSound(notifSound, attrs)
            enableLights(true)
            // VISIBILITY_PRIVATE shows a redacted version of the notification on a secure lock
            // screen.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(channel)
    }

    fun postIncoming(
        context: Context,
        circleId: String,
        senderDeviceId: String,
        senderName: String,
        senderPubkey: String,
        preview: String,
        timestampMs: Long,
    ) {
        // This deletes the legacy channel and makes sure cerca_chat_v2 exists. The post itself
        // goes to the channel returned by currentChannelId.
        ensureChannel(context)
        // Channel matching the user's chosen sound + vibration.
        val chId = ChatSoundStore.currentChannelId(context)
        val openIntent = Intent(context, ChatActivity::class.java).apply {
            putExtra("circle_id", circleId)
            putExtra("peer_device_id", senderDeviceId)
            putExtra("peer_name", senderName)
            putExtra("peer_pubkey", senderPubkey)
            // NEW_TASK is needed because context may not be an Activity. CLEAR_TOP reuses an
            // existing ChatActivity in the task instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code differs per sender. PendingIntent matching ignores extras, so with one
        // shared code, FLAG_UPDATE_CURRENT would overwrite every peer's extras with the latest
        // sender's.
        val pi = PendingIntent.getActivity(context, senderDeviceId.hashCode(), openIntent, piFlags)

        // On Android 8+ the channel's importance applies. setPriority only matters on older
        // releases, which have no channels.
        val notif = NotificationCompat.Builder(context, chId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(senderName)
            .setContentText(preview.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setWhen(timestampMs)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Distinct id per peer so a second message from the same person
        // updates the existing notification instead of stacking.
        nm.notify(NOTIF_ID_BASE + senderDeviceId.hashCode(), notif)
    }
}
