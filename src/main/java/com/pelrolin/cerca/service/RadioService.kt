/*
 * Plays an internet radio stream in a foreground service whose notification shows the station and
 * a stop action. Callers use the companion's play and stop, which send intents to onStartCommand.
 * Play sets LOADING and resolves the URL to an https address on a worker thread. It then returns
 * to the main thread to build a MediaPlayer that prepares asynchronously. Phase changes write the
 * process-wide state flow and refresh the same notification, and stopping or destroying releases
 * the player and resets the state to its defaults.
 */
package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.RadioActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reproductor de radio en primer plano: muestra el nombre de la emisora en una
 * notificacion permanente con botón de parada. La UI sigue el estado publico
 * de [state].
 */
class RadioService : Service() {

    /**
     * Snapshot published to the UI; the url field also identifies which request a late network
     * result belongs to.
     */
    data class State(
        val phase: Phase = Phase.STOPPED,
        val name: String = "",
        val url: String = "",
    )

    enum class Phase { STOPPED, LOADING, PLAYING, ERROR }

    override fun onBind(intent: Intent?): IBinder? = null

    private var player: MediaPlayer? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PLAY) {
            val url = intent.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
            val name = intent.getStringExtra(EXTRA_NAME) ?: "Radio"
            // Going foreground straight away, before any network work, meets the requirement that
            // a service launched with startForegroundService call startForeground promptly.
            goForeground(name, "Conectando…")
            start(name, url)
        } else {
            // Parada explicita desde la notificacion o la app.
            release()
            _state.value = State()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun start(name: String, url: String) {
        // Releasing first drops a stream already playing, so switching stations replaces it rather
        // than overlapping.
        release()
        _state.value = State(Phase.LOADING, name, url)
        // Solo se reproduce sobre https: la url se pasa a https y las
        // redirecciones se siguen a mano en un hilo aparte.
        Thread {
            val playable = resolveHttps(url)
            main.post {
                // Stop resets url to empty and a new station sets a different url, so in either
                // case this stale result is discarded.
                if (_state.value.url != url) return@post // cancelada mientras tanto
                if (playable == null) {
                    _state.value = State(Phase.ERROR, name, url)
                    goForeground(name, "Esta emisora no emite cifrado")
                } else {
                    startPlayer(name, url, playable)
                }
            }
        }.start()
    }

    /**
     * Devuelve una URL servible sobre https: pasa la emisora a https y sigue la
     * cadena de redirecciones a mano (hasta 6 saltos, manteniendo en https cada
     * salto). null si no hay modo de conseguir audio seguro.
     */
    @Suppress("DEPRECATION")
    private fun resolveHttps(url: String): String? {
        val https = url.trim()
            .replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "https://")

        var current = https
        // Each pass makes one request; if all six responses are redirects the loop ends and null
        // is returned.
        repeat(6) {
            if (!current.startsWith("https://", true)) return null
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                // Automatic following is off so every hop can be checked and upgraded to https
                // before it is requested.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "Cerca/Radio")
                setRequestProperty("Icy-MetaData", "0")
            }
            val code = try {
                conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                return null
            }
            if (code in 300..399) {
                val location = conn.getHeaderField("Location") ?: run {
                    conn.disconnect(); return null
                }
                // Si la redireccion apunta a http se pasa a https.
                current = try {
                    val next = URL(URL(current), location).toString()
                        .replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "https://")
                    next
                } catch (e: Exception) {
                    conn.disconnect(); return null
                }
                conn.disconnect()
            } else {
                conn.disconnect()
                // Only a 2xx answer counts as playable; 4xx, 5xx and other codes give null.
                return if (code in 200..299) current else null
            }
        }
        return null
    }

    private fun startPlayer(name: String, url: String, playable: String) {
        release()
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(playable)
            // The identity check inside ignores a player that was replaced or released before it
            // finished preparing.
            mp.setOnPreparedListener { p ->
                if (player !== p) return@setOnPreparedListener
                p.start()
                _state.value = State(Phase.PLAYING, name, url)
                goForeground(name, "En directo")
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            mp.setOnErrorListener { _, _, _ ->
                _state.value = State(Phase.ERROR, name, url)
                goForeground(name, "No se pudo conectar")
                true
            }
            mp.prepareAsync() // las emisoras son stream; no bloqueamos el hilo
        } catch (e: Exception) {
            // Failures thrown during setup only change the state; the notification keeps its
            // previous text.
            _state.value = State(Phase.ERROR, name, url)
        }
    }

    /**
     * Reusing NOTIF_ID replaces the existing notification instead of adding one, and the channel
     * is created only when absent.
     */
    private fun goForeground(name: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Radio", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Distinct request codes 1 and 2 keep the stop and open PendingIntents from being merged
        // into one.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, RadioService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val openIntent = PendingIntent.getActivity(
            this, 2,
            Intent(this, RadioActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ms_radio)
            .setContentTitle(name)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, "Parar", stopIntent)
            .build()
        // From API 29 the service is declared as media playback; older versions use the call
        // without a type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun release() {
        // runCatching swallows exceptions from reset or release, so this can be called whatever
        // state the player is in.
        player?.let { runCatching { it.reset(); it.release() } }
        player = null
    }

    override fun onDestroy() {
        release()
        _state.value = State()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "cerca_radio"
        private const val NOTIF_ID = 4711
        private const val ACTION_PLAY = "play"
        private const val ACTION_STOP = "stop"
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"

        /**
         * Held in the companion, the state outlives each service instance, so the UI can read it
         * while no service runs.
         */
        private val _state = MutableStateFlow(State())
        val state: StateFlow<State> = _state

        fun play(ctx: Context, name: String, url: String) {
            val i = Intent(ctx, RadioService::class.java)
                .setAction(ACTION_PLAY)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NAME, name)
            ctx.startForegroundService(i)
        }

        fun stop(ctx: Context) {
            // When already stopped nothing is sent, which avoids launching the service only to
            // stop it.
            if (_state.value.phase == Phase.STOPPED) return
            ctx.startService(Intent(ctx, RadioService::class.java).setAction(ACTION_STOP))
        }
    }
}
