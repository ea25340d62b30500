/*
 * Sets a bar to done*100/total on the UI thread so it can be called from any thread; 3 of 4 gives
 * 75.
 */
package com.pelrolin.cerca.ui

import android.widget.ProgressBar

class ProgressReporter(private val activity: MomentsActivity, private val bar: ProgressBar) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        this.activity.runOnUiThread {
            bar.progress = done * 100 / total
        }
    }
}
