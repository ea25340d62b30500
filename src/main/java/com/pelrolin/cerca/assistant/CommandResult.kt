/*
 * Models the results a command can produce: plain text, a header with a list of cards, a form with
 * fields, a submit command and a label defaulting to "Aceptar", or an error message.
 */
package com.pelrolin.cerca.assistant

sealed class CommandResult {
    data class Text(val text: String) : CommandResult()

    data class Cards(
        val header: String,
        val cards: List<Card>
    ) : CommandResult()

    data class Form(
        val title: String,
        val fields: List<FormField>,
        val submitCommand: String,
        val submitLabel: String = "Aceptar"
    ) : CommandResult()

    data class Error(val message: String) : CommandResult()
}
