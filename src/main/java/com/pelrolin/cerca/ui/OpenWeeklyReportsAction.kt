package com.pelrolin.cerca.ui

/** Acción que abre la pantalla de informes semanales. */
internal class OpenWeeklyReportsAction(private val fragment: CircleMapFragment) : () -> Unit {
    override fun invoke() {
        // requireContext throws if the fragment is detached; the action must run while attached.
        fragment.startActivity(android.content.Intent(fragment.requireContext(),
                    WeeklyReportsActivity::class.java))
    }
}
