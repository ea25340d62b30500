/*
 * Calls whichever lambda the Ref holds at call time, so later reassignments take effect.
 */
package com.pelrolin.cerca.ui

import kotlin.jvm.internal.Ref

private class CocheServicesUiShowServiceEditorDateField1(
    private val onDateChanged: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onDateChanged.element()
    }
}
