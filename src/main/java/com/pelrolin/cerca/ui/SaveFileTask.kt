package com.pelrolin.cerca.ui

import android.net.Uri
import java.io.File

/** Copia el archivo origen al destino. true si se pudo guardar. */
class SaveFileTask(
    private val activity: ChatActivity,
    private val destination: Uri,
    private val source: File,
) {
    operator fun invoke(): Boolean =
        runCatching {
            // A null output stream is turned into an error, so it and any copy failure both give
            // false.
            activity.contentResolver.openOutputStream(destination)
                ?.use { out -> source.inputStream().use { it.copyTo(out) } }
                ?: error("No se pudo abrir el destino")
        }.isSuccess
}
