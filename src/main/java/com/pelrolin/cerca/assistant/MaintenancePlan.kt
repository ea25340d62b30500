/*
 * Holds a fixed, read-only catalog of maintenance types, each with an optional distance interval,
 * an optional time interval and the set of fuel types it applies to. forFuel filters that catalog
 * by membership in each entry's fuel set and keeps the catalog order, while byId looks up a single
 * entry by its id. itvMonthsFor is separate from the catalog: it returns 12 once the calendar-year
 * difference reaches 10, and 24 otherwise. For example, regYear 2012 checked on any day of 2022
 * gives 12. A regYear of 0 or less always gives 24. No state changes after initialization, so
 * calls can happen in any order.
 */
package com.pelrolin.cerca.assistant

import com.pelrolin.cerca.assistant.CocheStore.FuelType
import java.time.LocalDate

/**
 * Catálogo de mantenimiento: tipos de revisión posibles, con el
 * intervalo recomendado (por km y/o por meses) y a qué combustibles aplican.
 * ITV es común a todos los combustibles.
 */
object MaintenancePlan {

    /**
     * Equals the id of the ITV entry at the end of CATALOG, so byId(ITV_ID) returns that entry
     * rather than null.
     */
    const val ITV_ID = "itv"

    /**
     * When both interval fields are null, the entry has no recommended schedule; brake_pads,
     * clutch and the other trailing entries are examples. Entries with only monthsInterval, such
     * as battery or itv, are scheduled purely by time.
     */
    data class MaintenanceType(
        val id: String,
        val label: String,
        val icon: String,
        val kmInterval: Int?,      // cada cuántos km (null = no por km)
        val monthsInterval: Int?,  // cada cuántos meses (null = no por tiempo)
        val appliesTo: Set<FuelType>
    )

    /**
     * Includes UNKNOWN and leaves out ELECTRICO, so a car with an unknown fuel still gets every
     * combustion-engine item, such as the filter_oil and belt entries.
     */
    private val COMBUSTION = setOf(FuelType.GASOLINA, FuelType.DIESEL, FuelType.HIBRIDO, FuelType.GLP, FuelType.BIFUEL_GAS_GLP, FuelType.UNKNOWN)
    /**
     * Adds ELECTRICO to COMBUSTION, so electric cars receive only the entries tagged with this
     * set, such as the air and brakes entries.
     */
    private val TODOS = COMBUSTION + FuelType.ELECTRICO
    /**
     * Equals COMBUSTION without DIESEL. Because oil_die and fuel_die are diesel-only, each
     * combustion fuel type ends up with exactly one engine-oil entry and one fuel-filter entry.
     */
    private val GAS_BASE = setOf(FuelType.GASOLINA, FuelType.HIBRIDO, FuelType.GLP, FuelType.BIFUEL_GAS_GLP, FuelType.UNKNOWN)
    /**
     * The plain spark entry excludes both of these fuel types, so GLP cars get spark_glp instead,
     * with a 30,000 km interval rather than 60,000 km.
     */
    private val TIENE_GLP = setOf(FuelType.GLP, FuelType.BIFUEL_GAS_GLP)

    /** Tipos de mantenimiento disponibles. */
    val CATALOG = listOf(
        MaintenanceType("oil_gas",    "Aceite de motor (gasolina)",   "🛢", 15_000, 12, GAS_BASE),
        MaintenanceType("oil_die",    "Aceite de motor (diésel)",     "🛢", 20_000, 12, setOf(FuelType.DIESEL)),
        MaintenanceType("filter_oil", "Filtro de aceite",             "🧴", 15_000, 12, COMBUSTION),
        MaintenanceType("air",        "Filtro de aire",               "🌬", 30_000, 24, TODOS),
        MaintenanceType("cabin",      "Filtro de habitáculo (polen)", "🍃", 20_000, 12, TODOS),
        MaintenanceType("fuel_gas",   "Filtro combustible (gasolina)","⛽", 60_000, 48, GAS_BASE),
        MaintenanceType("fuel_die",   "Filtro combustible (diésel)",  "⛽", 40_000, 24, setOf(FuelType.DIESEL)),
        MaintenanceType("spark",      "Bujías",                       "⚡", 60_000, null, setOf(FuelType.GASOLINA, FuelType.HIBRIDO, FuelType.UNKNOWN)),
        MaintenanceType("spark_glp",  "Bujías (motor con GLP)",       "⚡", 30_000, null, TIENE_GLP),
        MaintenanceType("belt",       "Correa de distribución",       "🔧", 100_000, 72, COMBUSTION),
        MaintenanceType("water_pump", "Bomba de agua",                "💧", 100_000, 72, COMBUSTION),
        MaintenanceType("aux_belt",   "Correa de accesorios (alternador)", "➰", 100_000, 72, COMBUSTION),
        MaintenanceType("brakes",     "Revisión de frenos",            "🛑", 20_000, 24, TODOS),
        MaintenanceType("coolant",    "Refrigerante",                  "❄", 40_000, 48, TODOS),
        MaintenanceType("battery",    "Batería 12 V",                  "🔋", null, 60, TODOS),
        MaintenanceType("tires",      "Revisión neumáticos",           "🛞", 40_000, 36, TODOS),
        MaintenanceType("shocks",     "Amortiguadores",                "🔩", 80_000, 96, TODOS),
        // Específico de motores con instalación de GLP
        MaintenanceType("glp_filter",      "Filtro GLP",                       "🟢", 25_000, 24, TIENE_GLP),
        MaintenanceType("glp_vaporizer",   "Vaporizador / regulador GLP",      "🟢", 50_000, 60, TIENE_GLP),
        MaintenanceType("glp_tank_test",   "Reprueba depósito GLP",            "🟢", null, 48,   TIENE_GLP),
        MaintenanceType("brake_fluid",  "Líquido de frenos",                "💧", null, 24, TODOS),
        MaintenanceType("brake_pads",   "Pastillas de freno",              "🛑", null, null, TODOS),
        MaintenanceType("brake_discs",  "Discos de freno",                 "🛑", null, null, TODOS),
        MaintenanceType("gearbox_oil",  "Aceite de caja de cambios",       "🔧", null, null, COMBUSTION),
        MaintenanceType("clutch",       "Embrague",                        "🔧", null, null, COMBUSTION),
        MaintenanceType("ac",           "Aire acondicionado (carga y revisión)", "❄", null, null, TODOS),
        MaintenanceType("alignment",    "Alineación y equilibrado",        "🛞", null, null, TODOS),
        MaintenanceType("wipers",       "Escobillas limpiaparabrisas",    "🌧", null, null, TODOS),
        MaintenanceType("lights",       "Luces y bombillas",               "💡", null, null, TODOS),
        MaintenanceType("exhaust",      "Escape",                          "🔧", null, null, COMBUSTION),
        MaintenanceType("dpf",          "Filtro de partículas (FAP / DPF)","🔧", null, null, setOf(FuelType.DIESEL)),
        MaintenanceType("glow",         "Calentadores",                   "⚡", null, null, setOf(FuelType.DIESEL)),
        MaintenanceType("diagnosis",    "Diagnosis (lectura de errores)",   "🔧", null, null, TODOS),
        MaintenanceType("general",      "Revisión general / pre-ITV",      "📋", null, null, TODOS),
        MaintenanceType("itv",        "ITV (inspección técnica)",     "📋",   null, 24, TODOS)
    )

    /**
     * Intervalo de ITV: cada 2 años hasta los 10 años, después cada año.
     * Sin año de matriculación → 24.
     */
    fun itvMonthsFor(regYear: Int, onDate: LocalDate): Int =
        if (regYear > 0 && onDate.year - regYear >= 10) 12 else 24

    /** Tipos aplicables a un combustible (en el orden del catálogo). */
    fun forFuel(fuelType: FuelType): List<MaintenanceType> = CATALOG.filter { fuelType in it.appliesTo }

    /**
     * Uses a linear scan that returns the first match, or null for an unknown id. Every id in
     * CATALOG is distinct, so no id can shadow another.
     */
    fun byId(id: String): MaintenanceType? = CATALOG.find { it.id == id }
}
