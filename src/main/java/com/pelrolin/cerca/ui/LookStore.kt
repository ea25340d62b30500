package com.pelrolin.cerca.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * "Look" — a per-device style selection stored in SharedPreferences.
 * Defaults to [CALMA].
 */
object LookStore {
    private const val PREFS = "cerca_look"
    /**
     * Renaming this key makes every device read CALMA again.
     */
    private const val KEY = "look_v2"

    /**
     * Any other stored string is returned unchanged, so isCalma is false and hasSummaryTab is
     * true.
     */
    const val CALMA = "calma"       // default
    const val CLASSIC = "classic"
    const val MOSAICO = "mosaico"

    /** Current look for this device; [CALMA] when nothing has been chosen yet. */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, CALMA) ?: CALMA

    /**
     * Persist the user's choice. Synchronous so the callsite can immediately
     * restart the home activity.
     */
    @SuppressLint("UseKtx")
    fun set(ctx: Context, look: String) {
        // commit() blocks until the value is written, unlike apply(), so the restarted home
        // activity reads the new look.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, look).commit()
    }

    /** Convenience boolean for the common branching pattern. */
    fun isCalma(ctx: Context): Boolean = get(ctx) == CALMA

    /** True when the summary tab exists, i.e. for every look except classic. */
    fun hasSummaryTab(ctx: Context): Boolean = get(ctx) != CLASSIC

    /**
     * Clear the whole task stack and start the home activity afresh so a new
     * look takes full effect.
     */
    fun restartHome(activity: Activity) {
        // FLAG_ACTIVITY_CLEAR_TASK only works together with NEW_TASK; it drops every activity in
        // the task so none keeps the old look.
        activity.startActivity(
            Intent(activity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        activity.finish()
    }
}
