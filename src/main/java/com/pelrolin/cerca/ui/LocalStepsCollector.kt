package com.pelrolin.cerca.ui

import android.content.Context

import java.text.NumberFormat

/**
 * Colector local de pasos (DailyStepsCounter): actualiza el valor y el subtítulo
 * del tile de pasos. Con objetivo muestra el porcentaje alcanzado; sin objetivo
 * invita a ver el ranking del círculo.
 */
internal class LocalStepsCollector(
    private val ctx: Context,
    private val fragment: SummaryFragment,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(steps: Int) {
        // The goal is read again on every emission, so a changed goal shows on the next step
        // update.
        val goal = com.pelrolin.cerca.service.DailyStepsCounter.getCachedGoal(ctx)
        fragment.values["steps"]?.text = NumberFormat.getIntegerInstance(fragment.es).format(steps)
        // Capped at 100: 12000 steps against an 8000 goal shows 100. Integer division gives 99 for
        // 7999 steps.
        val pct = if (goal > 0) (steps * 100 / goal).coerceAtMost(100) else 0
        fragment.subs["steps"]?.text = when {
            // Calma mode leaves out the goal figure and the ranking hint.
            fragment.calma && goal > 0 -> "$pct % del objetivo"
            goal > 0 -> "$pct % de ${NumberFormat.getIntegerInstance(fragment.es).format(goal)} · ver ranking"
            else -> "Ver ranking del círculo"
        }
    }
}
