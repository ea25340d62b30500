package com.pelrolin.cerca.assistant

// Cuenta, por sitio de llegada, los viajes encadenados y a dónde se siguió después.
internal class PlaceTally {
    var trips        = 0
    var origen       = 0
    val countsByName = mutableMapOf<String, Int>()
    /**
     * Same keys as countsByName; null when the next stop matched no place.
     */
    val ids          = mutableMapOf<String, Long?>()
}
