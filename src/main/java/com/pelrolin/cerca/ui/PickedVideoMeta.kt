package com.pelrolin.cerca.ui

import java.io.File

/** Lee los metadatos del video elegido. */
internal fun ChatActivity.readPickedVideoMeta(file: File): ChatActivity.VideoMeta = extractVideoMeta(file)
