package com.pelrolin.cerca.family

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imágenes remotas por URL (GET) con caché en memoria. */
object RemoteImageLoader {
    private val cache = LruCache<String, Bitmap>(64)

    fun peek(url: String?): Bitmap? = url?.let { cache.get(it) }

    /** La imagen de la caché o descargada; null si no hay URL o falla. */
    suspend fun load(url: String?): Bitmap? = peek(url) ?: reload(url)

    /** Descarga saltándose la caché y la guarda. */
    suspend fun reload(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 10_000
                    c.readTimeout = 20_000
                    if (c.responseCode != 200) return@runCatching null
                    val bytes = c.inputStream.use { it.readBytes() }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } finally {
                    c.disconnect()
                }
            }.getOrNull()?.also { cache.put(url, it) }
        }
    }
}
