/*
 * Deletes a moment on the server; only on success are cached files whose names start with its id
 * removed.
 */
package com.pelrolin.cerca.family

import android.content.Context
import java.io.File

suspend fun Moments.delete(moment: Moments.Moment, ctx: Context): Boolean {
    val ok = api()?.momentDelete(moment.id)?.isSuccess == true
    if (ok) File(ctx.cacheDir, "momentos").listFiles { f -> f.name.startsWith(moment.id) }?.forEach { it.delete() }
    return ok
}
