package com.pelrolin.cerca.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.pelrolin.cerca.family.Moments
import kotlin.jvm.internal.Ref

/** Carga la foto de la página: primero la miniatura y luego la versión de hasta 2048 px;
 *  si el usuario ya cambió de página, no la aplica. */
internal suspend fun MomentsActivity.viewerShow1(it: Moments.Moment, i: Ref.IntRef,
    spin: ProgressBar, img: ImageView) {
    Moments.photo(this, it, i.element, thumb = true)?.let { img.setImageBitmap(it) }
    // The page index is captured before the slow full-size load; if the page changed meanwhile,
    // the photo and spinner are left for the new page.
    val idx = i.element
    val full = Moments.photo(this, it, idx, thumb = false, maxSide = 2048)
    if (idx == i.element) {
        if (full != null) img.setImageBitmap(full)
        spin.visibility = View.GONE
    }
}
