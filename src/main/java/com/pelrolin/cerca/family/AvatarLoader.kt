package com.pelrolin.cerca.family

import android.graphics.Bitmap

/** Fotos de perfil (URL con `?t=` que cambia con cada foto nueva). */
object AvatarLoader {
    fun peek(url: String?): Bitmap? = RemoteImageLoader.peek(url)
    suspend fun load(url: String?): Bitmap? = RemoteImageLoader.load(url)
    suspend fun reload(url: String?): Bitmap? = RemoteImageLoader.reload(url)
}
