package com.pelrolin.cerca.ui

/** Opción "cámara" de la hoja de adjuntos: abre la captura de foto. */
class LaunchCameraAction(
    private val activity: ChatActivity,
) : () -> Unit {
    /**
     * Being a () -> Unit, it can be passed as a plain callback.
     */
    override fun invoke() {
        activity.launchCameraPhoto()
    }
}
