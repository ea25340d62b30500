// Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which a Robolectric run does not have: the events a run adds are answered from Instances
// (instances/when/<from>/<to>: the instances that overlap the range), Events/<id> and Calendars,
// with the columns the query asks for. Register it with install() before the code reads the agenda.
package com.pelrolin.cerca.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarStandIn : ContentProvider() {
    class Event(val id: Long, val title: String, val begin: Long, val end: Long?, val location: String?,
                val description: String? = null, val allDay: Boolean = false)

    companion object {
        const val CALENDAR = "Personal"
        const val ACCOUNT = "yo@example.com"
        val events = mutableListOf<Event>()

        fun install() { events.clear(); Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY) }

        fun add(title: String, begin: Long, end: Long?, location: String?, description: String? = null, allDay: Boolean = false) {
            events += Event(events.size + 1L, title, begin, end, location, description, allDay)
        }
    }

    override fun onCreate() = true

    /**
     * This stub ignores selection, its arguments and sortOrder, unlike the Android calendar
     * provider, which filters and orders rows by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val seg = uri.pathSegments
        val rows: List<Map<String, Any?>> = when {
            seg.size == 4 && seg[0] == "instances" && seg[1] == "when" -> {
                val from = seg[2].toLong(); val to = seg[3].toLong()
                events.filter { it.begin <= to && (it.end ?: it.begin) >= from }.sortedBy { it.begin }.map { row(it) }
            }
            seg.size == 2 && seg[0] == "events" -> events.filter { it.id == seg[1].toLong() }.map { row(it) }
            seg.firstOrNull() == "calendars" -> listOf(mapOf(
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME to CALENDAR,
                CalendarContract.Calendars.ACCOUNT_NAME to ACCOUNT, CalendarContract.Calendars.VISIBLE to 1))
            else -> throw IllegalArgumentException("unknown calendar uri $uri")
        }
        val cols = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    private fun row(e: Event) = mapOf(
        CalendarContract.Instances.TITLE to e.title, CalendarContract.Instances.BEGIN to e.begin,
        CalendarContract.Instances.END to e.end, CalendarContract.Instances.ALL_DAY to if (e.allDay) 1 else 0,
        CalendarContract.Instances.EVENT_LOCATION to e.location, CalendarContract.Instances.EVENT_ID to e.id,
        CalendarContract.Instances.DESCRIPTION to e.description,
        CalendarContract.Instances.CALENDAR_DISPLAY_NAME to CALENDAR)

    override fun getType(uri: Uri): String? = null
    /**
     * Writes are refused here: insert throws, and delete and update change nothing and return 0,
     * unlike the Android calendar provider, which applies them.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
