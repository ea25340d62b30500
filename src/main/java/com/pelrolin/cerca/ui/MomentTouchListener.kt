/*
 * Adapts View.OnTouchListener to the static MomentsActivity.onMomentTouch, passing the captured
 * moment, views and two shared Ref holders along with each touch event.
 */
package com.pelrolin.cerca.ui

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.pelrolin.cerca.family.Moments
import kotlin.jvm.internal.Ref

/**
 * The Ref boxes are mutable, so state written during one touch event carries into later ones.
 */
class MomentTouchListener(private val floatRef: Ref.FloatRef, private val activity: MomentsActivity, private val intRef: Ref.IntRef, private val moment: Moments.Moment, private val imageView: ImageView, private val textView: TextView, private val progressBar: ProgressBar) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return MomentsActivity.onMomentTouch(floatRef, activity, intRef, moment, imageView, textView, progressBar, view, motionEvent)
    }
}
