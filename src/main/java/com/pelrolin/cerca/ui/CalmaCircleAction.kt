package com.pelrolin.cerca.ui

import android.content.Context

/**
 * Toque en el resumen de círculo del modo calma. Abre CircleFitnessActivity del
 * círculo activo cuando hay uno; si no, los informes semanales.
 */
internal class CalmaCircleAction(private val ctx: Context, private val fragment: SummaryFragment) : () -> Unit {
    override fun invoke() {
        val cid = com.pelrolin.cerca.family.ActiveCircleStore.get(ctx)
        // With no active circle there is no id to pass, so the weekly reports open instead.
        if (cid != null) {
            fragment.startActivity(
                android.content.Intent(ctx, CircleFitnessActivity::class.java)
                    .putExtra("circle_id", cid))
        } else {
            fragment.startActivity(android.content.Intent(ctx, WeeklyReportsActivity::class.java))
        }
    }
}
