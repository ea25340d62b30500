package com.pelrolin.cerca.update

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Estado global de "hay actualización", observable desde la UI.
 *
 * Persistido en SharedPreferences para poder pre-poblarlo al instante, antes del primer
 * check de red.
 */
object UpdateBadgeState {

    /**
     * Same file as UpdateChecker's PREFS, so key names must not overlap.
     */
    private const val PREFS = "cerca_update"
    private const val KEY_AVAILABLE = "badge_available"

    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available

    /** Lee el último estado conocido de SharedPreferences. */
    fun init(ctx: Context) {
        // Overwrites whatever value is there; before the first call the flow holds false.
        _available.value = prefs(ctx).getBoolean(KEY_AVAILABLE, false)
    }

    /** Actualiza el flag y lo persiste. No-op si el valor no cambia. */
    fun set(ctx: Context, available: Boolean) {
        // Equal values skip both the emission and the disk write.
        if (_available.value == available) return
        _available.value = available
        prefs(ctx).edit().putBoolean(KEY_AVAILABLE, available).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
