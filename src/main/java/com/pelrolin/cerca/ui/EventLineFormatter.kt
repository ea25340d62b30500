package com.pelrolin.cerca.ui

import org.json.JSONObject

/** Línea «nombre llegó a / salió de lugar · hace N» de un evento de lugar. */
internal object EventLineFormatter : (JSONObject) -> CharSequence {
    override fun invoke(e: JSONObject): CharSequence {
        val who = e.optString("display_name").trim().split(" ").first()
        val verb = if (e.optString("event_type") == "enter") "llegó a" else "salió de"
        // Floored at 1, so a just-now or future timestamp reads "hace 1 min"; 150 minutes gives
        // "hace 2 h".
        val mins = ((System.currentTimeMillis() - e.optLong("at_ms")) / 60_000).coerceAtLeast(1)
        val ago = when {
            mins < 60 -> "hace $mins min"
            mins < 1440 -> "hace ${mins / 60} h"
            else -> "hace ${mins / 1440} d"
        }
        return "$who $verb ${e.optString("place_name", "un lugar")} · $ago"
    }
}
