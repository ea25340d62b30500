package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.pelrolin.cerca.R

/**
 * The two notification *types* (service + parked) live on *separate channels*, so each one shows
 * up as its own entry in the OS "App notifications" settings.
 */
object NotificationHelper {
    /** Silent, persistent service notification channel. */
    const val CH_SERVICE = "parking_service"
    /** Per-event alerts to the user. */
    const val CH_EVENTS = "parking_events"
    const val NOTIF_SERVICE = 1001

    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Created only when absent, so settings the user changed on the channel are left alone.
        if (nm.getNotificationChannel(CH_SERVICE) == null) {
            NotificationChannel(
                CH_SERVICE,
                context.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Aviso persistente del servicio de detección"
                setShowBadge(false)
                // A null sound keeps the channel silent.
                setSound(null, null)
                enableVibration(false)
            }.also { nm.createNotificationChannel(it) }
        }

        if (nm.getNotificationChannel(CH_EVENTS) == null) {
            NotificationChannel(
                CH_EVENTS,
                context.getString(R.string.channel_events),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos al aparcar"
                enableVibration(true)
            }.also { nm.createNotificationChannel(it) }
        }

        // Remove the legacy channel.
        val old = "cerca_wallapop_v1"
        // This runs on every call.
        nm.deleteNotificationChannel(old)
    }

    /**
     * Idempotent per-place notification channel. Returns the channel id to use for posting.
     * Channel ids embed a hash of the URI string, so a different sound choice for a place
     * gets its own channel. Falls back to [CH_EVENTS] if [soundUri] is null or blank.
     *
     * The channel is configured with the given URI as its sound; the OS plays it on notify.
     */
    fun placeEnterChannel(
        context: Context,
        placeId: Long,
        placeName: String,
        soundUri: String?
    ): String {
        // A blank URI would otherwise produce a channel with an unparseable sound.
        if (soundUri.isNullOrBlank()) return CH_EVENTS
        // The hash is printed as unsigned hex so the id never carries a minus sign, for example a
        // hash of -1 becomes "ffffffff". A channel's sound can't be changed once created, so a new
        // URI needs a new id.
        val id = "place_enter_${placeId}_${soundUri.hashCode().toUInt().toString(16)}"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creation is skipped when the id exists, so a renamed place keeps its old channel name
        // and description.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel(
                id,
                "Llegada a $placeName",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Aviso personalizado al llegar a $placeName"
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                setSound(Uri.parse(soundUri), attrs)
                enableVibration(true)
            }.also { nm.createNotificationChannel(it) }
        }
        return id
    }
}
