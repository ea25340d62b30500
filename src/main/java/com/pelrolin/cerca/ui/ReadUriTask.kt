package com.pelrolin.cerca.ui

import android.net.Uri

/** Lee el contenido del URI; se invoca desde Dispatchers.IO. */
class ReadUriTask(
    private val activity: ChatActivity,
    private val uri: Uri,
) {
    /**
     * DocumentUploadTask treats a null result as nothing to send.
     */
    suspend operator fun invoke() = activity.readContentUri(uri)
}
