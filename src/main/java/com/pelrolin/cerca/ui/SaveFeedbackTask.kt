/*
 * Runs SaveFileTask on Dispatchers.IO, then shows a toast on the caller's dispatcher saying
 * whether the copy succeeded.
 */
package com.pelrolin.cerca.ui

import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda el archivo en el destino elegido y avisa del resultado. */
class SaveFeedbackTask(
    private val activity: ChatActivity,
    private val destination: Uri,
    private val source: File,
) {
    suspend operator fun invoke() {
        // Any failure, including a destination that cannot be opened, arrives here as false rather
        // than as an exception.
        val saved = withContext(Dispatchers.IO) { SaveFileTask(activity, destination, source)() }
        Toast.makeText(
            activity,
            if (saved) "Archivo guardado" else "No se pudo guardar el archivo",
            Toast.LENGTH_LONG,
        ).show()
    }
}
