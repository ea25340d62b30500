package com.pelrolin.cerca.ui

internal fun ChatActivity.writeMediaCache(mediaId: String, plain: ByteArray) {
    mediaCacheFile(mediaId).apply {
        // Creates missing cache folders first, or writeBytes would fail; existing files are
        // overwritten.
        parentFile?.mkdirs()
        writeBytes(plain)
    }
}
