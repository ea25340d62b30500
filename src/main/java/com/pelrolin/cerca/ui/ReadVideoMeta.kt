/*
 * Reads metadata from the temp video file, then deletes that file.
 */
package com.pelrolin.cerca.ui

import java.io.File

private fun ShareTargetActivity.readVideoMeta(tmp: File): ShareTargetActivity.VideoMeta {
    val m = videoMeta(tmp)
    tmp.delete()
    return m
}
