package com.pelrolin.cerca.ui

import android.Manifest

/**
 * Asks for READ_CALENDAR through the activity's calendarPerm launcher.
 */
internal class RequestCalendarPermission(private val activity: CarModeActivity) : () -> Unit {
    override fun invoke() =
        activity.calendarPerm.launch(Manifest.permission.READ_CALENDAR)
}
