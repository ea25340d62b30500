package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.SharedMediaPayload

import java.io.File

import kotlin.io.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee el audio grabado, borra el fichero y lo envia como M4A. */
internal suspend fun ChatActivity.sendRecordedAudio(file: File, duration: Long) {
    // Blocking file read runs on the IO dispatcher, off the caller's thread.
    val bytes = withContext(Dispatchers.IO) { file.readBytes() }
    // After this, the recording exists only in memory as bytes.
    file.delete()
    uploadAndSendMedia(bytes, "audio/mp4", SharedMediaPayload.Kind.AUDIO,
        "audio.m4a", duration, null, null, null)
}
