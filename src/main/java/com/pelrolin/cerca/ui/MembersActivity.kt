package com.pelrolin.cerca.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/** Shows the bitmap in the view as a circle and makes the view visible. */
fun setRoundBitmap(view: ImageView, bmp: Bitmap) {
    // The view's resources let the drawable scale the bitmap for screen density.
    val r = RoundedBitmapDrawableFactory.create(view.resources, bmp)
    r.isCircular = true
    view.setImageDrawable(r)
    view.visibility = View.VISIBLE
}
