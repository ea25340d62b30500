package com.pelrolin.cerca.assistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class ItvCalculatorTest {

    @Test
    fun everyTwoYearsUntilTenThenYearly() {
        val got = ItvCalculator.upcoming(2020, from = LocalDate.of(2024, 6, 1))
        assertEquals(listOf(2026, 2028, 2030), got.map { it.date.year })
        assertEquals("ITV nº 2", got.first().label)
        assertEquals(2031, ItvCalculator.upcoming(2020, LocalDate.of(2030, 6, 1), 1).single().date.year)
    }

    @Test
    fun oldCarStillHasNextItvAndUnknownYearHasNone() {
        val next = ItvCalculator.nextItv(1995, LocalDate.of(2026, 12, 16))
        assertEquals(LocalDate.of(2027, 1, 1), next?.date)
        assertTrue(ItvCalculator.upcoming(0).isEmpty())
    }
}
