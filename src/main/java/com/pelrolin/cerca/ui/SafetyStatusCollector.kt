package com.pelrolin.cerca.ui

import kotlinx.coroutines.flow.FlowCollector

/** Subtítulo del tile de seguridad según si el SOS sigue activo. */
internal class SafetyStatusCollector(private val fragment: SummaryFragment) : FlowCollector<Long> {
    override suspend fun emit(until: Long) {
        // The clock is checked only when a value arrives; the text does not revert on its own once
        // that time passes.
        fragment.subs["safety"]?.text = if (until > System.currentTimeMillis())
            "SOS activo: tu familia ve dónde estás. Toca para cancelarlo."
        else "Botón de emergencia, caídas, avisos de llegada"
    }
}
