package com.pelrolin.cerca.ui

/** Actualiza la tarjeta de progreso de pasos (paso + objetivo + %). */
internal class StepsCollector(private val fragment: CircleMapFragment) :
    kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(steps: Int) {
        val goal = com.pelrolin.cerca.service.DailyStepsCounter.getCachedGoal(fragment.requireContext())
        // Integer percent capped at 100, and 0 when the goal is 0 or below; e.g. 4,500 of 6,000
        // gives 75.
        val pct = if (goal > 0) (steps * 100 / goal).coerceAtMost(100) else 0
        val reached = goal > 0 && steps >= goal
        val emoji = if (reached) " 🎉" else ""
        fun fmt(v: Int) = java.text.NumberFormat.getIntegerInstance(java.util.Locale("es", "ES")).format(v)
        val pill = "${fmt(steps)} / ${fmt(goal)}"
        // The chip uses default-locale grouping through %,d, while the pill uses Spanish grouping.
        fragment.stepsChip.text = "🚶 %,d / %,d · %d %%%s".format(steps, goal, pct, emoji)
        // El pill del bottom bar del Home muestra pasos / objetivo; al pulsarlo abre
        // los informes semanales.
        (fragment.activity as? HomeActivity)?.apply {
            setBarPill(pill, OpenWeeklyReportsAction(fragment))
        }
    }
}
