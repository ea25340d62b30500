/*
 * Stores, in the private "cerca_start_page" preferences, which page opens on launch and which
 * station the Radio page plays. get checks the saved key against PAGES and falls back to
 * "summary", so label can look the page up without a missing match. radioChoices builds the
 * station list by merging names read from the "favs" JSON array in the "cerca_radio" preferences
 * with RadioActivity.PRESETS.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * "Página de inicio" configurable: guarda a qué página ir nada más entrar
 * (p. ej. Radio a pantalla completa, el coche en grande, noticias) y la
 * emisora elegida para la página de Radio.
 */
object StartPageStore {

    data class Page(val key: String, val label: String, val sub: String)

    /**
     * Only keys listed here survive get, so removing an entry sends a saved choice of it back to
     * "summary".
     */
    val PAGES = listOf(
        Page("summary", "Resumen", "Tu círculo, pasos, tiempo, gasolina y coche de un vistazo"),
        Page("circle", "Mapa del círculo", "Dónde está cada uno ahora mismo"),
        Page("news", "Últimas noticias", "Lo último de las webs que sigues en Lector"),
        Page("radio", "Radio", "A pantalla completa y sonando tu emisora favorita"),
        Page("carmode", "En el coche", "Gasolineras y apuntar repostaje, en grande, para el soporte del coche"),
        Page("parkings", "Dónde está mi coche", "Tus últimos aparcamientos, el más reciente arriba"),
        Page("weather", "El tiempo", "Previsión y radar de lluvia"),
        Page("routes", "Rutas", "Tus trayectos del día"),
        Page("places", "Lugares", "Tus sitios y quién está en cada uno"),
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("cerca_start_page", Context.MODE_PRIVATE)

    fun get(ctx: Context): String {
        val saved = prefs(ctx).getString("page", "summary")
        /**
         * A stored key not in PAGES, such as "music", yields "summary", as does a missing value.
         */
        return if (saved != null && PAGES.any { it.key == saved }) saved else "summary"
    }

    /**
     * The key is written without validation; get filters it on read.
     */
    fun set(ctx: Context, key: String) { prefs(ctx).edit().putString("page", key).apply() }

    fun label(ctx: Context): String {
        // Cannot throw, because get only returns keys present in PAGES.
        val page = PAGES.first { it.key == get(ctx) }
        return if (page.key == "radio") {
            val st = radioStation(ctx)
            // An empty or all-space station name shows "Radio · la última que sonó".
            if (st.isNotBlank()) "Radio · $st" else "Radio · la última que sonó"
        } else page.label
    }

    fun radioStation(ctx: Context): String =
        prefs(ctx).getString("radio_station", "") ?: ""

    fun setRadioStation(ctx: Context, name: String) {
        prefs(ctx).edit().putString("radio_station", name).apply()
    }

    /** Emisoras guardadas en la radio más las integradas de RadioActivity;
     *  deduplicado por nombre, sin distinguir mayúsculas. */
    fun radioChoices(ctx: Context): List<String> {
        // Malformed JSON or a non-object entry throws inside runCatching, which discards every
        // saved name rather than just the bad one.
        val saved = runCatching {
            val arr = JSONArray(ctx.getSharedPreferences("cerca_radio", Context.MODE_PRIVATE).getString("favs", "[]"))
            (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
        // Saved names come first, so their spelling wins; saved "RNE" and a preset "rne" give one
        // entry, "RNE".
        return (saved + RadioActivity.PRESETS).distinctBy { it.lowercase() }
    }
}
