package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/** Acción que abre el selector de círculo con la lista capturada. */
internal class CirclePickerAction(
    private val fragment: CircleMapFragment,
    private val list: List<CercaApi.CircleSummary>,
) : () -> Unit {
    override fun invoke() {
        // Uses the list captured at construction, not whatever fragment.circles holds later.
        fragment.showCirclePicker(list)
    }
}
