/*
 * Turns a `/agenda` argument into a local date range, reads the matching calendar instances
 * through the Android calendar provider and returns them as text grouped by day. `run` checks the
 * calendar permission first, then `parseRange` maps the argument to a label and a half-open [from,
 * to) interval. `queryEvents` converts that interval to epoch milliseconds in the system zone and
 * collects the rows into `Event` values. `format` groups and renders those values, using `fmtDate`
 * and `fmtRange` for the short Spanish date labels.
 */
package com.pelrolin.cerca.assistant

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `/agenda` — lee el calendario del teléfono y resume tu agenda.
 *
 * Usa el permiso READ_CALENDAR y el `ContentResolver` con
 * `CalendarContract.Instances`, que expande los eventos recurrentes al rango consultado.
 *
 * Uso:
 *  - `/agenda`            → esta semana
 *  - `/agenda hoy`        → hoy
 *  - `/agenda mañana`     → mañana
 *  - `/agenda semana`     → esta semana (lun-dom)
 *  - `/agenda proxima`    → la semana que viene
 *  - `/agenda mes`        → el mes en curso
 *  - `/agenda 2026-10-01` → ese día concreto
 */
object AgendaModule : SlashCommandModule {

    override val trigger = "agenda"
    override val icon = "📅"
    override val summary = "Tu calendario, agrupado por día"
    /**
     * Lists the main keywords `parseRange` accepts; it also takes aliases such as "esta semana",
     * "manana", "siguiente" and "este mes".
     */
    override val usage = "/agenda · hoy · mañana · semana · proxima · mes · YYYY-MM-DD"

    /**
     * When the permission is missing or the argument is not understood, it returns an Error before
     * any calendar query runs.
     */
    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        // Sin permiso de calendario, explicamos cómo concederlo desde Ajustes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return CommandResult.Error(
                "Necesito permiso para leer tu calendario. Ve a Ajustes de Android → Aplicaciones → Cerca → Permisos → Calendario → Permitir. Luego vuelve aquí.",
            )
        }

        // Lowercasing with the Spanish locale turns "Mañana" into "mañana". `parseRange` also
        // accepts the form without the tilde.
        val arg = args.trim().lowercase(Locale("es"))
        val range = parseRange(arg)
            ?: return CommandResult.Error(
                "No entendí \"$args\". Prueba: /agenda, /agenda hoy, /agenda mañana, /agenda semana, /agenda proxima, /agenda mes, /agenda 2026-10-01",
            )
        val (label, from, to) = range

        // The provider query blocks, so it and the formatting run on the IO dispatcher rather than
        // the caller's context.
        return withContext(Dispatchers.IO) {
            try {
                val events = queryEvents(context, from, to)
                if (events.isEmpty()) {
                    CommandResult.Text("📅 $label\n\nNo tienes nada apuntado en ese rango. ¡Aprovecha! 🎉")
                } else {
                    CommandResult.Text(format(label, events))
                }
            } catch (e: Exception) {
                // Any exception from the query or the formatting becomes an Error result that
                // shows the exception message.
                CommandResult.Error("No pude leer el calendario: ${e.message}")
            }
        }
    }

    // region — rangos -------------------------------------------------------

    private data class Range(val label: String, val from: LocalDateTime, val to: LocalDateTime)

    /**
     * Every branch returns an exclusive end at midnight. For example, on Wednesday 2026-10-07 the
     * default week runs from 10-05 00:00 to 10-12 00:00, which covers Monday through Sunday.
     */
    private fun parseRange(arg: String): Range? {
        val today = LocalDate.now()
        return when {
            arg.isBlank() || arg == "semana" || arg == "esta" || arg == "esta semana" -> {
                val mon = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val sun = mon.plusDays(6)
                Range("Tu semana (${fmtRange(mon, sun)})", mon.atStartOfDay(), sun.plusDays(1).atStartOfDay())
            }
            arg == "hoy" -> {
                val d = today; Range("Hoy · ${fmtDate(d)}", d.atStartOfDay(), d.plusDays(1).atStartOfDay())
            }
            arg == "mañana" || arg == "manana" -> {
                val d = today.plusDays(1); Range("Mañana · ${fmtDate(d)}", d.atStartOfDay(), d.plusDays(1).atStartOfDay())
            }
            arg == "proxima" || arg == "proxima semana" || arg == "siguiente" -> {
                // `next` is strictly after today, so on a Monday "proxima" starts seven days
                // later, not today.
                val mon = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                val sun = mon.plusDays(6)
                Range("Semana próxima (${fmtRange(mon, sun)})", mon.atStartOfDay(), sun.plusDays(1).atStartOfDay())
            }
            arg == "mes" || arg == "este mes" -> {
                // For a date such as 2026-02-14, the range runs from 02-01 to 03-01, so month
                // length never needs computing.
                val first = today.withDayOfMonth(1)
                val nextFirst = first.plusMonths(1)
                val mes = first.month.getDisplayName(TextStyle.FULL, Locale("es"))
                    .replaceFirstChar { it.uppercase() }
                Range("Este mes ($mes)", first.atStartOfDay(), nextFirst.atStartOfDay())
            }
            // The regex only checks the shape of the argument, and `LocalDate.parse` decides
            // whether the date is real.
            arg.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> {
                // Fechas con el formato correcto pero inexistentes (p. ej. 2026-02-30) no se entienden.
                val d = runCatching { LocalDate.parse(arg) }.getOrNull() ?: return null
                Range(fmtDate(d).replaceFirstChar { it.uppercase() }, d.atStartOfDay(), d.plusDays(1).atStartOfDay())
            }
            else -> null
        }
    }

    // region — ContentResolver ----------------------------------------------

    private data class Event(
        val title: String,
        val start: LocalDateTime,
        val end: LocalDateTime,
        val allDay: Boolean,
        val location: String?,
        val calendarName: String?,
    )

    /**
     * Eventos que solapan [from, to), expandidos (recurrentes incluidos) vía
     * `CalendarContract.Instances`, ordenados por inicio. Las marcas de tiempo
     * se pasan al huso del sistema.
     */
    private fun queryEvents(context: Context, from: LocalDateTime, to: LocalDateTime): List<Event> {
        val zone = ZoneId.systemDefault()
        val fromMs = from.atZone(zone).toInstant().toEpochMilli()
        val toMs = to.atZone(zone).toInstant().toEpochMilli()

        /**
         * The provider's `Instances` URI takes the begin and end milliseconds as two path
         * segments, in that order.
         */
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { b -> ContentUris.appendId(b, fromMs); ContentUris.appendId(b, toMs) }
            .build()

        /**
         * The column order here fixes the cursor indexes 0–5 read below, so both must change
         * together.
         */
        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )

        val out = mutableListOf<Event>()
        /**
         * A null cursor leaves the list empty, and `use` closes the cursor even if reading a row
         * throws.
         */
        context.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
            while (c.moveToNext()) {
                out.add(
                    Event(
                        title = c.getString(0)?.trim().orEmpty().ifBlank { "(sin título)" },
                        start = LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(1)), if (c.getInt(3) == 1) ZoneOffset.UTC else zone),
                        end = LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(2)), if (c.getInt(3) == 1) ZoneOffset.UTC else zone),
                        allDay = c.getInt(3) == 1,
                        location = c.getString(4)?.trim()?.takeIf { it.isNotBlank() },
                        calendarName = c.getString(5)?.trim()?.takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
        return out
    }

    // region — formato ------------------------------------------------------

    private fun format(label: String, events: List<Event>): String {
        // Each event is listed only under its start date. A multi-day event, or one that began
        // before the range, therefore appears once, under that earlier day.
        val byDay = events.groupBy { it.start.toLocalDate() }.toSortedMap()
        val sb = StringBuilder("📅 $label\n")
        byDay.forEach { (day, list) ->
            sb.append("\n").append(fmtDate(day).replaceFirstChar { it.uppercase() }).append("\n")
            list.sortedBy { it.start }.forEach { e ->
                val hora = when {
                    e.allDay -> "todo el día"
                    // A timed event running from midnight to midnight is shown as all-day too,
                    // even when the provider does not flag it.
                    e.start.toLocalTime() == LocalTime.MIDNIGHT && e.end.toLocalTime() == LocalTime.MIDNIGHT -> "todo el día"
                    else -> e.start.format(DateTimeFormatter.ofPattern("HH:mm"))
                }
                sb.append("  · $hora  ${e.title}")
                if (!e.location.isNullOrBlank()) sb.append("  📍 ${e.location}")
                sb.append("\n")
            }
        }
        val n = events.size
        // The total counts every instance returned, including ones listed under a day outside the
        // requested range.
        sb.append("\n").append(if (n == 1) "1 evento en total." else "$n eventos en total.")
        // `trimEnd` drops the trailing newline left by the last event line.
        return sb.toString().trimEnd()
    }

    /**
     * For 2026-10-01 this gives "jueves 1/10", with no zero padding and no year.
     */
    private fun fmtDate(d: LocalDate): String {
        val dow = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale("es"))
        return "$dow ${d.dayOfMonth}/${d.monthValue}"
    }

    /**
     * It produces text such as "5/10-11/10", which is used inside the week labels.
     */
    private fun fmtRange(a: LocalDate, b: LocalDate): String =
        "${a.dayOfMonth}/${a.monthValue}-${b.dayOfMonth}/${b.monthValue}"
}
