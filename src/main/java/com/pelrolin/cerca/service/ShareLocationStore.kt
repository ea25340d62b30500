package com.pelrolin.cerca.service

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Persistencia + estado en memoria de la preferencia "compartir ubicación".
 *
 * La preferencia vive en SharedPreferences, así que sobrevive a kill del
 * proceso y a reinicios del celular.
 *
 * Soporta "pausar temporalmente": el timestamp `KEY_PAUSED_UNTIL` indica
 * hasta cuándo dura la pausa. Mientras esté en el futuro, el estado efectivo
 * ([isEnabled]) es falso aunque la preferencia siga ON; cada llamada compara
 * contra el reloj.
 */
object ShareLocationStore {

    private const val PREFS = "cerca_settings"
    private const val KEY_SHARE = "share_location"
    private const val KEY_PAUSED_UNTIL = "share_location_paused_until"

    /** Estado en vivo del toggle EFECTIVO (considerando la pausa). */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled

    /** Lee el estado actual de las prefs y lo publica en `enabled`. Idempotente. */
    fun init(ctx: Context) {
        refresh(ctx)
    }

    /**
     * Estado EFECTIVO: el toggle está ON y la pausa (si hay) ya expiró.
     * Usa el reloj en cada llamada — no cachea. Si la pausa guardada ya
     * expiró, la borra de las prefs.
     */
    fun isEnabled(ctx: Context): Boolean {
        val p = prefs(ctx)
        val until = p.getLong(KEY_PAUSED_UNTIL, 0L)
        // Zero means no pause was ever stored, so only a real timestamp that has passed gets
        // removed.
        if (until > 0L && until <= System.currentTimeMillis()) {
            p.edit().remove(KEY_PAUSED_UNTIL).apply()
        }
        // The pause is read again after the removal: apply() updates the in-memory prefs at once,
        // so a removed key reads 0. A pause ending exactly now counts as expired.
        return p.getBoolean(KEY_SHARE, false) && p.getLong(KEY_PAUSED_UNTIL, 0L) <= System.currentTimeMillis()
    }

    /**
     * Si el user pausó el share, devuelve el timestamp hasta cuándo (ms).
     * Null = no pausado (o la pausa ya expiró).
     */
    fun pausedUntil(ctx: Context): Long? {
        val until = prefs(ctx).getLong(KEY_PAUSED_UNTIL, 0L)
        return until.takeIf { it > System.currentTimeMillis() }
    }

    /**
     * Estado CRUDO de sharing: el toggle está ON, sin importar la pausa.
     * Si `isSharingPreferred && pausedUntil != null` = el user habilitó
     * compartir pero está en pausa.
     */
    fun isSharingPreferred(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SHARE, false)

    /**
     * Guarda el toggle y limpia cualquier pausa.
     */
    fun setEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit()
            .putBoolean(KEY_SHARE, enabled)
            .remove(KEY_PAUSED_UNTIL)
            .apply()
        resumeJob?.cancel()
        refresh(ctx)
    }

    /**
     * Pausa temporal: el share sigue ON a nivel preferencia, pero el estado
     * efectivo queda apagado hasta `now + durationMs`. Al expirar, el
     * [resumeJob] llama a [refresh] sin que el user tenga que tocar nada.
     *
     * Si el proceso muere, el job se pierde: por eso el chequeo inline de
     * [isEnabled] es la fuente de verdad, el job sólo refresca el estado en vivo.
     */
    fun pauseFor(ctx: Context, durationMs: Long) {
        // A zero or negative duration gives a timestamp already reached, so the pause has no
        // effect. A duration near Long.MAX_VALUE wraps to a negative value, which also reads as
        // not paused.
        val until = System.currentTimeMillis() + durationMs
        prefs(ctx).edit().putLong(KEY_PAUSED_UNTIL, until).apply()
        refresh(ctx)
        resumeJob?.cancel()
        // Replaces any earlier timer, so at most one resume refresh is pending.
        resumeJob = scope.launch {
            delay(durationMs)
            // The delayed job keeps only the application context, not the caller's.
            refresh(ctx.applicationContext)
        }
    }

    /** Reanuda inmediatamente sin esperar al timer. */
    fun resume(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PAUSED_UNTIL).apply()
        resumeJob?.cancel()
        refresh(ctx)
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private var resumeJob: Job? = null

    /** Re-lee prefs y publica el estado efectivo en [enabled]. */
    internal fun refresh(ctx: Context) {
        // This may also delete an expired pause from the prefs.
        _enabled.value = isEnabled(ctx)
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
