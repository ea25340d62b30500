package com.pelrolin.cerca.assistant

/**
 * Campo de un formulario que un módulo pide al usuario.
 */
data class FormField(
    /** Clave del campo. */
    val id: String,
    /** Etiqueta corta que se muestra al usuario. */
    val label: String,
    /** Texto auxiliar (placeholder) que orienta al usuario. */
    val hint: String? = null,
    /** Valor pre-rellenado. */
    val default: String = "",
    /** Tipo de entrada. */
    val kind: Kind = Kind.TEXT,
    /** Opciones para [Kind.SELECT]. */
    val options: List<String> = emptyList()
) {
    /**
     * The options list is only read for SELECT; TEXT and NUMBER leave it empty.
     */
    enum class Kind { TEXT, NUMBER, SELECT }
}
