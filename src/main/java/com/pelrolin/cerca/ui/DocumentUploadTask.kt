/*
 * Reads the chosen document on Dispatchers.IO, refuses it with a toast when too large, and
 * otherwise uploads it as a DOCUMENT with no media metadata.
 */
package com.pelrolin.cerca.ui

import android.net.Uri
import android.widget.Toast
import com.pelrolin.cerca.family.SharedMediaPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee el documento elegido y lo envía si no pasa de 20 MB. */
class DocumentUploadTask(
    private val activity: ChatActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        // A null read ends the task silently, with no toast.
        val read = withContext(Dispatchers.IO) { ReadUriTask(activity, uri)() } ?: return
        // The limit is 20,971,520 bytes.
        if (read.bytes.size > 20 * 1024 * 1024) {
            Toast.makeText(activity, "Archivo demasiado grande (máx 20 MB)", Toast.LENGTH_LONG)
                .show()
            return
        }
        activity.uploadAndSendMedia(
            read.bytes, read.mime, SharedMediaPayload.Kind.DOCUMENT, read.name,
            null, null, null, null,
        )
    }
}
