/*
 * Reads a content URI into memory and copies the bytes to tmp; failures return null.
 */
package com.pelrolin.cerca.ui

import android.net.Uri

import java.io.File

internal fun ShareTargetActivity.readVideoBytes(uri: Uri, tmp: File): ByteArray? {
    val v = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    if (v != null) tmp.writeBytes(v)
    return v
}
