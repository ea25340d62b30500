/*
 * Saves bytes as filesDir/chat_media/videoId, creating the folder and replacing any existing file.
 */
package com.pelrolin.cerca.ui

import java.io.File

internal fun ShareTargetActivity.saveChatMedia(videoId: String, bytes: ByteArray) {
    val out = File(File(filesDir, "chat_media"), videoId)
    out.parentFile?.mkdirs()
    out.writeBytes(bytes)
}
