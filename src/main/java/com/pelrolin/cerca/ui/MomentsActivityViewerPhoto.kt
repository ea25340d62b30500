package com.pelrolin.cerca.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.pelrolin.cerca.family.Moments
import kotlin.jvm.internal.Ref

/** Carga la foto de la página: primero la miniatura y luego la versión de hasta 2048 px;
 *  si el usuario ya cambió de página, no la aplica. */
internal suspend fun MomentsActivity.showViewerPhoto(it: Moments.Moment, i: Ref.IntRef,
    spin: ProgressBar, img: ImageView) {
    // The page index is captured before the slow loads; if the page changed meanwhile,
    // the photo and spinner are left for the new page.
    val idx = i.element
    Moments.photo(this, it, idx, thumb = true)?.let { if (idx == i.element) img.setImageBitmap(it) }
    val full = Moments.photo(this, it, idx, thumb = false, maxSide = 2048)
    if (idx == i.element) {
        if (full != null) img.setImageBitmap(full)
        spin.visibility = View.GONE
    }
}
