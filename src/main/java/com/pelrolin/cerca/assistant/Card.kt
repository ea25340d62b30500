package com.pelrolin.cerca.assistant

/**
 * Tarjeta que muestra el chat: [text] obligatorio, con una foto ([photoUrl])
 * y un enlace al pulsarla ([tapUrl]) opcionales.
 */
data class Card(
    val text: String,
    val photoUrl: String?,
    val tapUrl: String?,
)
