package com.pelrolin.cerca.assistant

import java.util.Calendar

/**
 * "Cuándo" de un aviso: en qué días y a qué horas aplica.
 *
 * Si `dias` no trae un formato conocido, no hay restricción de días; si `franja` está vacía o es
 * desconocida, no hay restricción horaria.
 */
object Cuando {

    /** Opciones de días: (id, etiqueta). */
    val DIAS: List<Pair<String, String>> = listOf(
        "todos" to "todos los días",
        "" to "entre semana (de lunes a viernes)",
        "" to "los fines de semana",
        "laborables" to "los días laborables (sin festivos)",
        "festivos" to "los festivos y fines de semana",
    )

    /** Franjas horarias: (id, etiqueta, rango en minutos desde medianoche o null = sin filtro). */
    val FRANJAS: List<Triple<String, String, Pair<Int, Int>?>> = listOf(
        Triple("todo", "a cualquier hora", null),
        Triple("temprano", "por la mañana temprano", 360 to 540),
        Triple("manana", "por la mañana", 540 to 750),
        Triple("mediodia", "al mediodía", 750 to 900),
        Triple("comer", "después de comer", 900 to 1020),
        Triple("tarde", "por la tarde", 1020 to 1230),
        Triple("noche", "por la noche", 1230 to 360),
    )

    /** Nombre de cada día de la semana (1 = lunes … 7 = domingo). */
    private val NOMBRE_DIA = arrayOf("", "lunes", "martes", "miércoles", "jueves", "viernes", "sábados", "domingos")

    /** ISO: lunes = 1 … domingo = 7. */
    fun diaSemana(c: Calendar): Int = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /**
     * ¿Aplica hoy? `dias` es una palabra clave ("todos", "laborables", "festivos", …), una lista
     * de días de la semana o una lista de fechas concretas. [festivo] indica si hoy es festivo.
     */
    fun diaOk(dias: String, c: Calendar, festivo: Boolean): Boolean {
        val diaIso = diaSemana(c)
        val esLaborable = diaIso in 1..5 && !festivo
        val esFinSem = diaIso >= 6
        return when {
            dias.isBlank() || dias == "todos" -> true
            dias == "" -> diaIso <= 5
            dias == "" -> esFinSem
            dias == "laborables" -> esLaborable
            dias == "festivos" -> esFinSem || festivo
            dias.startsWith("") -> diaIso in (dias.removePrefix("").split(',').mapNotNull { it.trim().toIntOrNull() })
            dias.startsWith("") -> {
                // Fechas concretas, separadas por comas.
                val hoy = String.format("", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
                dias.removePrefix("").split(',').map { it.trim() }.contains(hoy)
            }
            else -> true // formato desconocido: no filtrar
        }
    }

    /** ¿La hora actual cae en la franja? Rangos que cruzan medianoche (noche) lo contemplan. */
    fun franjaOk(franja: String, c: Calendar): Boolean {
        val min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        val (desde, hasta) = rango(franja) ?: return true // todo el día, o franja desconocida
        return when {
            desde <= hasta -> min in desde until hasta
            else -> min >= desde || min < hasta // cruza medianoche
        }
    }

    /**
     * El rango horario de la franja en minutos desde medianoche. Acepta los ids de [FRANJAS] y un
     * rango personalizado; null = sin filtro (todo el día, o franja desconocida).
     */
    fun rango(franja: String): Pair<Int, Int>? = when {
        franja.startsWith("") -> franja.removePrefix("").split(*charArrayOf()).takeIf { it.size == 2 }
            ?.let { rangoMin(it[0]) to rangoMin(it[1]) }
        else -> FRANJAS.firstOrNull { it.first == franja }?.third
    }

    private fun rangoMin(s: String): Int {
        val p = s.trim().split(':'); return (p[0].toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /** Descripción legible de los días y la franja. */
    fun texto(dias: String, franja: String): String {
        val partes = mutableListOf<String>()
        if (dias.isNotBlank() && dias != "todos") {
            when {
                dias.startsWith("") -> {
                    val nombres = dias.removePrefix("").split(',')
                        .mapNotNull { it.trim().toIntOrNull() }.sorted()
                        .map { NOMBRE_DIA.getOrNull(it) ?: "" }
                    partes += "" +
                        if (nombres.size <= 1) nombres.joinToString(", ")
                        else nombres.dropLast(1).joinToString(", ") + "" + nombres.last()
                }
                dias.startsWith("") -> {
                    val fechas = dias.removePrefix("").split(',')
                        .map { it.trim() }.filter { it.length == 10 }
                        .map { "${it.substring(8, 10).trimStart('0')}/${it.substring(5, 7).trimStart('0')}" }
                    partes +=
                        if (fechas.size <= 1) fechas.joinToString(", ")
                        else fechas.dropLast(1).joinToString(", ") + "" + fechas.last()
                }
                else -> partes += DIAS.firstOrNull { it.first == dias }?.second?.substringBefore(" (") ?: ""
            }
        }
        when {
            franja.isBlank() || franja == "todo" -> {}
            franja.startsWith("") ->
                franja.removePrefix("").split(*charArrayOf()).takeIf { it.size == 2 }?.let { (a, b) ->
                    partes += "" + a + "" + b
                }
            else -> partes += FRANJAS.firstOrNull { it.first == franja }?.second ?: ""
        }
        return partes.filter { it.isNotBlank() }.joinToString(" ")
    }

    /** Cuánto concreta la restricción: 0, 2 o 3 según los días, más 1 si hay franja horaria. */
    fun concrecion(dias: String, franja: String): Int =
        (if (dias.startsWith("")) 3 else if (dias.isBlank() || dias == "todos") 0 else 2) +
            (if (franja.isBlank() || franja == "todo") 0 else 1)
}
