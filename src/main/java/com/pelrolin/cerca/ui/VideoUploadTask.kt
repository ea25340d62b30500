package com.pelrolin.cerca.ui

import android.widget.Toast
import com.pelrolin.cerca.family.SharedMediaPayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee el vídeo grabado y sus metadatos, borra el temporal y lo envía si no pasa de 20 MB. */
class VideoUploadTask(
    private val file: File,
    private val activity: ChatActivity,
) {
    /**
     * Reads bytes and metadata on the IO dispatcher, then deletes the temp file whether or not the
     * video is sent.
     */
    suspend operator fun invoke() {
        val bytes = withContext(Dispatchers.IO) { readPickedFile(file) }
        val meta = withContext(Dispatchers.IO) { activity.readPickedVideoMeta(file) }
        // Los bytes ya están en memoria: se borra el temporal.
        file.delete()
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a larger video is dropped with only a
        // toast.
        if (bytes.size > 20 * 1024 * 1024) {
            Toast.makeText(
                activity,
                "Vídeo demasiado grande (máx 20 MB). Graba uno más corto.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        activity.uploadAndSendMedia(
            bytes,
            "video/mp4",
            SharedMediaPayload.Kind.VIDEO,
            "video.mp4",
            durationMs = meta.durationMs,
            width = meta.width,
            height = meta.height,
            thumbBase64 = meta.thumbBase64,
        )
    }
}
