/*
 * Holds a fixed catalogue of place icons and turns a stored icon key into its entry, drawable or
 * emoji. The list `all` is the only source of entries, and `byKey` indexes it once when the object
 * is initialised. Every lookup goes through that map, so a key missing from the list resolves to
 * null or to the caller's fallback. A null or blank key means "no icon" for entryOf, drawableOf
 * and emojiOr, and callers are expected to draw the generic pin in that case.
 */
package com.pelrolin.cerca.db

import androidx.annotation.DrawableRes
import com.pelrolin.cerca.R

/**
 * Catálogo de iconos predefinidos Material Symbols. Cada entrada lleva la clave estable
 * que se guarda en BD, el nombre del Material Symbol y una etiqueta legible (para la UI).
 * Cada clave se asocia además a un vector dibujable (`drawableRes`) y a un emoji.
 */
object PlaceIcons {

    /**
     * The key is the value persisted in the database. Renaming one leaves every stored place with
     * that key unresolved, so it falls back to the generic pin. symbolName and label are never
     * read by the lookups here.
     */
    data class Entry(
        val key: String,
        val symbolName: String,   // nombre del Material Symbol
        val label: String,        // texto del selector
        @DrawableRes val drawableRes: Int, // vector Material Symbols
        val emoji: String,        // emoji equivalente
    )

    /**
     * Keys must be unique. associateBy keeps the last entry for a repeated key, which would make
     * an earlier duplicate unreachable by lookup. Emojis need not be unique: "shop" and
     * "supermercado" both use 🛒, so an emoji cannot be mapped back to a single key.
     */
    val all: List<Entry> = listOf(
        Entry("home",         "home",                  "Casa",          R.drawable.ic_place_home, "🏠"),
        Entry("work",         "work",                  "Trabajo",       R.drawable.ic_place_work, "💼"),
        Entry("school",       "school",                "Colegio",       R.drawable.ic_place_school, "🏫"),
        Entry("hospital",     "local_hospital",        "Hospital",      R.drawable.ic_place_hospital, "🏥"),
        Entry("pharmacy",     "local_pharmacy",        "Farmacia",      R.drawable.ic_place_pharmacy, "💊"),
        Entry("vet",          "pets",                  "Veterinario",   R.drawable.ic_place_vet, "🐾"),
        Entry("gym",          "fitness_center",        "Gimnasio",      R.drawable.ic_place_gym, "💪"),
        Entry("restaurant",   "restaurant",            "Restaurante",   R.drawable.ic_place_restaurant, "🍽️"),
        Entry("bar",          "local_bar",             "Bar",           R.drawable.ic_place_bar, "🍺"),
        Entry("cafe",         "local_cafe",            "Café",          R.drawable.ic_place_cafe, "☕"),
        Entry("shop",         "storefront",            "Tienda",        R.drawable.ic_place_shop, "🛒"),
        Entry("gas_station",  "local_gas_station",     "Gasolinera",    R.drawable.ic_place_gas_station, "⛽"),
        Entry("parking",      "local_parking",         "Aparcamiento",  R.drawable.ic_place_parking, "🅿️"),
        Entry("bank",         "account_balance",       "Banco",         R.drawable.ic_place_bank, "🏦"),
        Entry("hotel",        "hotel",                 "Hotel",         R.drawable.ic_place_hotel, "🏨"),
        Entry("church",       "church",                "Iglesia",       R.drawable.ic_place_church, "⛪"),
        Entry("cinema",       "movie",                 "Cine",          R.drawable.ic_place_cinema, "🎬"),
        Entry("museum",       "museum",                "Museo",         R.drawable.ic_place_museum, "🖼️"),
        Entry("library",      "local_library",         "Biblioteca",    R.drawable.ic_place_library, "📚"),
        Entry("airport",      "flight",                "Aeropuerto",    R.drawable.ic_place_airport, "✈️"),
        Entry("train",        "train",                 "Estación",      R.drawable.ic_place_train, "🚉"),
        Entry("park",         "park",                  "Parque",        R.drawable.ic_place_park, "🌳"),
        Entry("beach",        "beach_access",          "Playa",         R.drawable.ic_place_beach, "🏖️"),
        Entry("mountain",     "landscape",             "Montaña",       R.drawable.ic_place_mountain, "⛰️"),
        Entry("camping",      "camping",               "Camping",       R.drawable.ic_place_camping, "⛺"),
        // Iconos extra de uso diario.
        Entry("mecanico",     "car_repair",            "Mecánico",      R.drawable.ic_place_mecanico, "🔧"),
        Entry("peluqueria",   "content_cut",           "Peluquería",    R.drawable.ic_place_peluqueria, "💇"),
        Entry("panaderia",    "bakery_dining",         "Panadería",     R.drawable.ic_place_panaderia, "🥖"),
        Entry("floristeria",  "local_florist",         "Floristería",   R.drawable.ic_place_floristeria, "💐"),
        Entry("correos",      "local_post_office",     "Correos",       R.drawable.ic_place_correos, "📮"),
        Entry("dentista",     "dentistry",             "Dentista",      R.drawable.ic_place_dentista, "🦷"),
        Entry("ferreteria",   "hardware",              "Ferretería",    R.drawable.ic_place_ferreteria, "🔨"),
        Entry("policia",      "local_police",          "Policía",       R.drawable.ic_place_policia, "🚔"),
        Entry("guarderia",    "child_care",            "Guardería",     R.drawable.ic_place_guarderia, "🧒"),
        Entry("ayuntamiento", "location_city",         "Ayuntamiento",  R.drawable.ic_place_ayuntamiento, "🏛️"),
        Entry("supermercado", "grocery",               "Supermercado",  R.drawable.ic_place_supermercado, "🛒"),
        Entry("lavanderia",   "local_laundry_service", "Lavandería",    R.drawable.ic_place_lavanderia, "🧺"),
    )

    /**
     * Declared after `all` because object properties initialise in source order. If it came first,
     * `all` would still be null when associateBy ran.
     */
    private val byKey: Map<String, Entry> = all.associateBy { it.key }

    /**
     * Resolves in three steps: null stays null, a blank string is dropped by takeIf, and the rest
     * is an exact, case-sensitive map lookup. For example, "vet" gives the Veterinario entry,
     * while "Vet" or "  " give null.
     */
    fun entryOf(key: String?): Entry? = key?.takeIf { it.isNotBlank() }?.let { byKey[it] }

    /** Drawable del icono, o null si no hay (→ pin genérico). */
    fun drawableOf(key: String?): Int? = entryOf(key)?.drawableRes

    /** Emoji del icono para el mapa; [default] si no hay icono. */
    fun emojiOr(key: String?, default: String = "📍"): String =
        if (key.isNullOrBlank()) default else byKey[key]?.emoji ?: default

    /**
     * True only for an exact catalogue key. It does no blank check of its own, yet "" still
     * returns false because no entry has an empty key. Unlike entryOf, it returns a Boolean rather
     * than the entry itself.
     */
    fun isKnown(key: String?): Boolean = key != null && byKey.containsKey(key)
}
