/*
 * Sets the shared flag to true when invoked. Nothing here ever resets it.
 */
package com.pelrolin.cerca.ui

import kotlin.jvm.internal.Ref

private class CocheServicesUiShowServiceEditorItvNextField1(
    private val itvTouched: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        itvTouched.element = true
    }
}
