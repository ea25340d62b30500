/*
 * Callback object whose invoke does nothing when it is called.
 */
package com.pelrolin.cerca.ui

private object CocheServicesUiDateFieldCallback : () -> Unit {

    override fun invoke() {
    }
}
