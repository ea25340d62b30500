package com.pelrolin.cerca.ui

import org.json.JSONObject

/** Ordena los eventos del más reciente al más antiguo según "at_ms". */
internal class EventsByAtDescending : Comparator<JSONObject> {
    /**
     * A missing "at_ms" reads as 0, so such events sort last.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        b.optLong("at_ms").compareTo(a.optLong("at_ms"))
}
