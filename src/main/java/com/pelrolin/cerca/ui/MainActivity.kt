package com.pelrolin.cerca.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private fun formatWhen(ms: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance()
    // Both year and day-of-year must match; the same date last year shows the full date without
    // "Hoy".
    val sameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    val df = if (sameDay) SimpleDateFormat("HH:mm", Locale.getDefault())
             else SimpleDateFormat("d MMM · HH:mm", Locale.getDefault())
    val prefix = if (sameDay) "Hoy · " else ""
    return prefix + df.format(Date(ms))
}

private fun formatTime(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
