package com.pelrolin.cerca.assistant

import com.pelrolin.cerca.db.PlaceEntity

/**
 * Único sitio donde decidimos si un lugar guardado es la "casa" del usuario.
 */
object CasaLugar {

    /**
     * Primero busca un lugar llamado "casa" o "mi casa" (sin distinguir
     * mayúsculas ni espacios alrededor)...
     */
    fun de(places: List<PlaceEntity>): PlaceEntity? =
        places.firstOrNull {
            // A name match wins over the icon. If several places have icon "home", singleOrNull
            // gives null.
            it.name.trim().equals("casa", ignoreCase = true)
                || it.name.trim().equals("mi casa", ignoreCase = true)
        }
            // ...y, si no hay ninguno, el único lugar con icono "home":
            ?: places.singleOrNull { it.icon == "home" }
}
