package com.pelrolin.cerca.ui

import java.io.File

// Guarda el blob en claro en el archivo de caché, creando la carpeta si falta.
internal fun writeMediaCache(cache: File, plain: ByteArray) {
    // An existing cache file is overwritten; without the folder, writeBytes would throw.
    cache.parentFile?.mkdirs()
    cache.writeBytes(plain)
}
