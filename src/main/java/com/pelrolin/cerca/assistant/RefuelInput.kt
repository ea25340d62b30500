package com.pelrolin.cerca.assistant

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Reparte el odómetro como un teclado de cajitas: se teclean solo las últimas cifras y el prefijo
 * salta por continuidad (p. ej. ..262.xxx → teclear 500 = 262.500). El precio = 1 entero +
 * 3 decimales de euro/litro. Puro, sin Android.
 */
object RefuelInput {

    /** Dígitos bajos que se teclean; el resto (prefijo) se infiere por continuidad. */
    const val LOW_DIGITS = 3

    /** Odómetro de partida más fiable: el máximo entre el km actual y la última carga. */
    fun seed(vehicleKm: Int, lastRefuelKm: Int?): Int = max(vehicleKm, lastRefuelKm ?: 0)

    /** Prefijo mostrado en la primera caja (p. ej. "262.") o "" si el km es muy bajo. */
    fun seedPrefix(seed: Int, lowDigits: Int = LOW_DIGITS): String {
        val p = seed / pow10(lowDigits)
        return if (p <= 0) "" else "%,d".format(Locale("es", "ES"), p) + "."
    }

    /**
     * Resuelve los dígitos tecleados a un odómetro absoluto. Acepta TODOS los dígitos (teclado
     * completo) y, si son menos que el seed, infiere el prefijo (probando el más cercano entre
     * prefijo-1 / prefijo / prefijo+1). Con tantos dígitos como el seed (o seed ≤ 0) se usan tal
     * cual; sin dígitos o con más de 7 devuelve null.
     */
    fun resolveKm(typed: String, seed: Int): Int? {
        val d = typed.filter { it.isDigit() }
        // A cap of seven digits keeps toInt inside Int range.
        if (d.isEmpty() || d.length > 7) return null
        val v = d.toInt()
        val n = seed.toString().length
        // Typing as many digits as the seed has, or having no seed, takes the value literally.
        if (seed <= 0 || d.length >= n) return v
        val scale = pow10(d.length)
        val base = seed / scale
        // The nearest of the three prefixes wins, so a turnover carries over. Seed 262980 with
        // "010" gives 263010 (30 away), not 262010. Seed 262480 with "500" gives 262500.
        return listOf(base - 1, base, base + 1)
            .filter { it >= 0 }
            .map { it * scale + v }
            .minByOrNull { abs(it - seed) }
    }

    /** Litros: 2 enteros + 2 decimales, válidos entre 0,5 y 300. */
    fun parseLiters(typed: String): Double? = parseDecimal(typed, 2, 2)?.takeIf { it in 0.5..300.0 }

    /** Precio: 1 entero + 3 decimales (p. ej. 1,049 €/L). */
    fun parsePrice(typed: String): Double? = parseDecimal(typed, 1, 3)?.takeIf { it in 0.2..5.0 }

    /** Importe total: `ints` enteros (mínimo 1) + 2 decimales, válido entre 1 y 999. */
    fun parseTotal(typed: String, ints: Int): Double? =
        parseDecimal(typed, ints.coerceAtLeast(1), 2)?.takeIf { it in 1.0..999.0 }

    /** Importe final: litros × precio, redondeado a céntimo. */
    fun euros(liters: Double, price: Double): Double = Math.round(liters * price * 100) / 100.0

    /**
     * Interpreta el texto como decimal. Con separador (último , o .) se usa tal cual; con solo
     * dígitos, los últimos `decs` son la parte decimal (con al menos `ints` dígitos enteros).
     */
    private fun parseDecimal(typed: String, ints: Int, decs: Int): Double? {
        val s = typed.trim().replace(" ", "")
        if (s.isEmpty()) return null
        // Con separador explícito (último , o .), sin desplazar nada.
        if (',' in s || '.' in s) {
            // The last separator is the decimal point and earlier ones are dropped. "1.234,5"
            // gives 1234.5.
            val sep = max(s.lastIndexOf(','), s.lastIndexOf('.'))
            val iDigits = s.substring(0, sep).filter { it.isDigit() }
            val intPart = iDigits.ifEmpty { "0" }
            val decDigits = s.substring(sep + 1).filter { it.isDigit() }
            return "$intPart.$decDigits".toDoubleOrNull()
        }
        if (!s.all { it.isDigit() }) return null
        val total = ints + decs
        // Digits fill from the left, so short input is read as integer digits first. For the
        // price, "1049" gives 1.049 and "49" gives 4.9. Extra digits widen the integer part:
        // liters "12345" gives 123.45.
        val cut = max(total, s.length) - decs          // nº de dígitos de la parte entera tecleada
        val intPart = s.take(cut)
        val decPart = s.drop(cut)
        return "$intPart.${decPart.ifEmpty { "0" }}".toDoubleOrNull()
    }

    /**
     * Posiciones de las casillas a mostrar: cajas de entero, un separador "," y [decDigits] cajas
     * de decimal. Los dígitos tecleados se rellenan de izquierda a derecha; las casillas sin dígito
     * quedan vacías (null). length == max(intDigits + decDigits, dígitos tecleados) + 1.
     */
    fun boxes(typed: String, intDigits: Int, decDigits: Int): List<Char?> {
        val d = typed.filter { it.isDigit() }
        val total = intDigits + decDigits
        val cells = (0 until max(total, d.length)).map { d.getOrNull(it) }
        // The last decDigits cells are always decimals. Price boxes for "17" are [1 , 7 _ _].
        val cut = cells.size - decDigits
        return cells.take(cut) + (',' as Char?) + cells.drop(cut)
    }

    /** Dígitos crudos del precio (p. ej. 0,753 → "0753", 1,749 → "1749") para rellenar las casillas. */
    fun priceDigits(p: Double): String =
        "%.3f".format(java.util.Locale.US, p).replace(".", "")

    private fun pow10(n: Int): Int {
        var r = 1
        for (i in 0 until n) {
            r *= 10
        }
        return r
    }
}
