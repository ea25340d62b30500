package com.pelrolin.cerca.family

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings

/**
 * User-customized chat sound + vibration.
 *
 * Android notification channels bind sound, vibration and importance at
 * creation time — they cannot be changed after. To let users pick their
 * own chat tone/vibration we keep a small preference here and create a
 * separate channel per setting combo ([channelIdFor]).
 *
 * Null sound = use Android's default notification tone;
 * [VibrationPattern.None] = no vibration.
 */
object ChatSoundStore {

    private const val PREFS = "cerca_chat_sound"
    private const val KEY_URI = "sound_uri"
    private const val KEY_VIB = "vibration_pattern"

    /** Default chat channel id. */
    const val DEFAULT_CHANNEL_ID = "cerca_chat_v2"

    /**
     * Each pattern alternates off/on durations in ms, starting with a delay. For example, Short
     * (0, 150) buzzes at once for 150 ms. A null pattern means the channel vibration is disabled.
     */
    enum class VibrationPattern(val label: String, val pattern: LongArray?) {
        Cerca("Cerca (firma)", longArrayOf(0, 80, 80, 80, 120, 280)),
        Short("Corta", longArrayOf(0, 150)),
        Double("Doble", longArrayOf(0, 120, 120, 120)),
        Long("Larga", longArrayOf(0, 500)),
        Triple("Triple", longArrayOf(0, 100, 90, 100, 90, 100)),
        None("Sin vibración", null);
    }

    fun soundUri(context: Context): Uri? {
        val s = prefs(context).getString(KEY_URI, null) ?: return null
        // An unparsable stored value yields null, which means the default tone.
        return runCatching { Uri.parse(s) }.getOrNull()
    }

    fun vibration(context: Context): VibrationPattern {
        val name = prefs(context).getString(KEY_VIB, null) ?: return VibrationPattern.Cerca
        // A stored name that matches no entry falls back to Cerca instead of throwing.
        return runCatching { VibrationPattern.valueOf(name) }.getOrDefault(VibrationPattern.Cerca)
    }

    /** Persists the new combo + creates a channel matching it. Returns
     *  the channel id callers should use for the next notification post. */
    fun applyAndCreateChannel(
        context: Context,
        soundUri: Uri?,
        vibration: VibrationPattern,
    ): String {
        prefs(context).edit()
            .putString(KEY_URI, soundUri?.toString())
            .putString(KEY_VIB, vibration.name)
            .apply()
        // The id is derived from the arguments, not from prefs, so it doesn't wait for the
        // asynchronous apply() write.
        val id = channelIdFor(soundUri, vibration)
        ensureChannel(context, id, soundUri, vibration)
        return id
    }

    fun channelIdFor(soundUri: Uri?, vibration: VibrationPattern): String {
        // Hex hash of the URI string; "default" when no sound is set.
        val h = soundUri?.toString()?.hashCode()?.toUInt()?.toString(16) ?: "default"
        // Each sound/vibration combo needs its own id because a channel's sound and vibration are
        // fixed once it is created. The same inputs always map back to the same id.
        return "cerca_chat_v3_${h}_${vibration.name.lowercase()}"
    }

    fun ensureChannel(context: Context, channelId: String, soundUri: Uri?, vibration: VibrationPattern) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is kept exactly as it is, including any changes the user made in
        // system settings.
        if (nm.getNotificationChannel(channelId) != null) return
        // No sound chosen: fall back to the system default notification tone.
        val resolvedSound = soundUri ?: Settings.System.DEFAULT_NOTIFICATION_URI
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ch = NotificationChannel(
            channelId,
            "Mensajes del círculo",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Mensaje entrante — tono y vibración personalizados"
            setSound(resolvedSound, attrs)
            val p = vibration.pattern
            if (p != null) {
                enableVibration(true)
                vibrationPattern = p
            } else {
                enableVibration(false)
            }
            enableLights(true)
        }
        nm.createNotificationChannel(ch)
    }

    /** The channel id matching the current settings. Creates the
     *  channel if missing. */
    fun currentChannelId(context: Context): String {
        val uri = soundUri(context)
        val vib = vibration(context)
        val id = channelIdFor(uri, vib)
        ensureChannel(context, id, uri, vib)
        return id
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
