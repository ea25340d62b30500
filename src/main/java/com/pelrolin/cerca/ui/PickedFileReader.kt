/*
 * Reads the entire picked file into memory as one byte array.
 */
package com.pelrolin.cerca.ui

import java.io.File

internal fun readPickedFile(file: File): ByteArray = file.readBytes()
