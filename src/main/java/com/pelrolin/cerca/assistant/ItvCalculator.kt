package com.pelrolin.cerca.assistant

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Calendario de ITV: a partir del año de matriculación calcula las próximas
 * inspecciones (cada 2 años hasta los 10 años de antigüedad y cada
 * año a partir de ahí). Funciones puras, fáciles de testear.
 */
object ItvCalculator {

    data class Deadline(val date: LocalDate, val label: String)

    /**
     * Próximas [n] fechas de ITV a partir de [regYear] (año de matriculación).
     * Sin matriculación conocida no se puede calcular -> lista vacía.
     */
    fun upcoming(regYear: Int, from: LocalDate = LocalDate.now(), n: Int = 3): List<Deadline> {
        if (regYear <= 0) return emptyList()
        val registration = LocalDate.of(regYear, 1, 1)
        val out = mutableListOf<Deadline>()
        var due = registration.plusYears(4) // primera ITV a los 4 años
        var index = 1
        // Saltos de 2 años mientras no se alcancen los 10 años; después, anuales.
        while (ChronoUnit.YEARS.between(registration, due) < 10) {
            out.add(Deadline(due, "ITV nº $index"))
            due = due.plusYears(2)
            index++
        }
        while (out.count { !it.date.isBefore(from) } < n) { // completa con ITV anuales
            out.add(Deadline(due, "ITV nº $index"))
            due = due.plusYears(1)
            index++
        }
        return out.filter { !it.date.isBefore(from) }.take(n)
    }

    fun nextItv(regYear: Int, from: LocalDate = LocalDate.now()): Deadline? =
        upcoming(regYear, from, 1).firstOrNull()

    /**
     * The result is negative when target is before from.
     */
    fun daysUntil(target: LocalDate, from: LocalDate = LocalDate.now()): Long =
        ChronoUnit.DAYS.between(from, target)
}
