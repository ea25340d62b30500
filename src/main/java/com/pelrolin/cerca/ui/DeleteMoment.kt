/*
 * Deletes a moment through Moments.delete. On success it drops the moment from the activity's list
 * and removes its card view. Otherwise it shows a short toast.
 */
package com.pelrolin.cerca.ui

import android.view.View
import android.widget.Toast
import com.pelrolin.cerca.family.Moments

suspend fun deleteMoment(activity: MomentsActivity, moment: Moments.Moment, card: View) {
    val canBorrar = com.pelrolin.cerca.family.Moments.delete(activity, moment)
    if (canBorrar) {
        activity.moments.remove(moment)
        activity.list.removeView(card)
    } else {
        Toast.makeText(activity, "No se ha podido borrar", Toast.LENGTH_SHORT).show()
    }
}
