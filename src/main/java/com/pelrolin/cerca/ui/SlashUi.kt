package com.pelrolin.cerca.ui

import android.app.Activity
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.assistant.CommandResult
import com.pelrolin.cerca.assistant.FormField

/**
 * Dialogs nativos de Android (AlertDialog + TextInputLayout) para el protocolo
 * de slash commands, construidos a partir de un `CommandResult`.
 */
object SlashUi {

    /** Muestra un mensaje y llama a [onDismiss] al cerrar. */
    fun showText(
        activity: Activity,
        text: String,
        onDismiss: (() -> Unit)? = null
    ) {
        // The cancel listener covers back and outside taps, so onDismiss runs however the dialog
        // closes.
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton("OK") { _, _ -> onDismiss?.invoke() }
            .setOnCancelListener { onDismiss?.invoke() }
            .show()
    }

    /**
     * Muestra un form dinámico: crea un TextInputLayout por campo, con un
     * campo de texto/número o, para select, un campo de solo lectura que abre
     * una lista de opciones. Al submit compone el comando con los valores
     * sustituidos y lo devuelve vía [onSubmit].
     */
    fun showForm(
        activity: Activity,
        form: CommandResult.Form,
        onSubmit: (commandToSend: String) -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // 24dp in pixels, e.g. 48px at density 2.0, with 16px at the top.
            val pad = (24 * activity.resources.displayMetrics.density).toInt()
            setPadding(
                pad,
                pad / 3,
                pad,
                0
            )
        }

        // Valores actuales por id de campo para sustituir al componer.
        val getters = mutableMapOf<String, () -> String>()

        form.fields.forEach { field ->
            val til = TextInputLayout(activity).apply {
                hint = field.label
                field.hint?.let { placeholderText = it }
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            }
            when (field.kind) {
                FormField.Kind.SELECT -> {
                    // Campo de solo lectura que abre la lista de opciones al pulsarlo
                    val options = field.options
                    // Falls back to the first option when the default is not listed, and to ""
                    // when there are no options.
                    var selected = options.firstOrNull { it == field.default }
                        ?: options.firstOrNull()
                        ?: ""

                    val et = TextInputEditText(activity).apply {
                        setText(selected + "  ▾")
                        // No input type, no focus and no key listener, so the keyboard never opens
                        // and a click only shows the option list.
                        inputType = android.text.InputType.TYPE_NULL
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = true
                        keyListener = null
                        setOnClickListener {
                            AlertDialog.Builder(activity)
                                .setTitle(field.label)
                                .setItems(options.toTypedArray()) { _, which ->
                                    selected = options[which]
                                    setText("$selected  ▾")
                                }
                                .show()
                        }
                    }
                    til.addView(et)
                    // Reads the captured var at submit time, so it returns the latest choice
                    // without the "  ▾" display suffix.
                    getters[field.id] = { selected }
                }
                else -> {
                    val et = TextInputEditText(activity).apply {
                        setText(field.default)
                        inputType = if (field.kind == FormField.Kind.NUMBER)
                            android.text.InputType.TYPE_CLASS_NUMBER
                        else
                            android.text.InputType.TYPE_CLASS_TEXT
                    }
                    til.addView(et)
                    // Trimmed text, with "" when the field has no text.
                    getters[field.id] = { et.text?.toString()?.trim().orEmpty() }
                }
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (8 * activity.resources.displayMetrics.density).toInt()
            }
            container.addView(til, params)
        }

        AlertDialog.Builder(activity)
            .setTitle(form.title)
            .setView(container)
            .setPositiveButton(form.submitLabel) { _, _ ->
                val values = getters.mapValues { it.value() }
                // Each "${id}" is replaced by that field's current value, e.g. "/login ${user}
                // ${pin}" with user "ana" and pin "123" gives "/login ana 123". Placeholders with
                // no matching field id stay as literal text.
                var cmd = form.submitCommand
                values.forEach { (k, v) ->
                    cmd = cmd.replace("\${$k}", v)
                }
                onSubmit(cmd)
            }
            .setNegativeButton("Cancelar") { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .show()
    }

    /**
     * Helper para extraer los args de un submitCommand.
     *   "/login usuario 123"  → "usuario 123"
     *   "/login"              → ""
     *   Otros casos pasan sin modificar.
     */
    fun argsFor(trigger: String, submitCommand: String): String {
        val prefix = "/$trigger"
        // Trimming lets "/login " match the bare-trigger case.
        val s = submitCommand.trim()
        return when {
            s == prefix -> ""
            // Only a space after the trigger counts, so "/loginx" falls through unchanged. Exactly
            // one space is dropped, so "/login  a" yields " a".
            s.startsWith("$prefix ") -> s.substring(prefix.length + 1)
            else -> s
        }
    }
}
