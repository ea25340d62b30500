package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.SharedMediaPayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Comprime la foto, borra el archivo original, genera la miniatura y la envía. */
internal suspend fun ChatActivity.processPickedPhoto(file: File) {
    val (bytes, w, h) = withContext(Dispatchers.IO) { compressPhoto(file) }
    // The original is deleted only after compression returns; an exception from compressPhoto
    // leaves it in place.
    file.delete()
    val thumb = withContext(Dispatchers.IO) { makeThumbBase64(bytes) }
    uploadAndSendMedia(bytes, "image/jpeg", SharedMediaPayload.Kind.PHOTO, "foto.jpg", null, w, h, thumb)
}
