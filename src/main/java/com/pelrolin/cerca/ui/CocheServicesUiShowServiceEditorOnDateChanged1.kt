package com.pelrolin.cerca.ui

/**
 * Valor inicial vacío de onDateChanged.
 */
private object CocheServicesUiShowServiceEditorOnDateChanged1 : () -> Unit {
    /**
     * A no-op placeholder, so calls made before a real handler is assigned do nothing.
     */
    override fun invoke() {
    }
}
