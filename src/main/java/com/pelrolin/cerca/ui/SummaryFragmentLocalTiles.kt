/*
 * Feeds each daily step count into LocalStepsCollector, which updates the steps tile.
 */
package com.pelrolin.cerca.ui

import android.content.Context

internal suspend fun SummaryFragment.collectSteps(ctx: Context) {
    com.pelrolin.cerca.service.DailyStepsCounter.steps.collect(
        LocalStepsCollector(ctx, this)
    )
}
