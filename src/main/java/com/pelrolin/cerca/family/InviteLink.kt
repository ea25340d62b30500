package com.pelrolin.cerca.family

import android.net.Uri

/**
 * Link de invitación a un círculo: `https://links.example/join/ABC123`,
 * con el nombre del círculo (`?name=`) y de quien invita (`&from=`).
 */
object InviteLink {
    const val BASE = "https://links.example/join/"

    fun build(
        joinCode: String,
        circleName: String,
        inviterName: String,
    ): String {
        // Percent-encoding keeps spaces, & or # in the names from breaking the query. joinCode is
        // appended unencoded.
        val name = Uri.encode(circleName)
        val from = Uri.encode(inviterName)
        return BASE + joinCode + "?name=" + name + "&from=" + from
    }

    /**
     * Extrae el código de un texto escaneado/abierto: acepta una URL (con path
     * `/join/<CODE>` o `/unirse/<CODE>`) o un código pelado de 6 caracteres.
     * Devuelve null si no es un código válido.
     */
    fun extractCode(scannedText: String?): String? {
        if (scannedText.isNullOrBlank()) return null
        val trimmed = scannedText.trim()
        // A bare code is tried first and upper-cased, so "abc123" becomes "ABC123".
        if (looksLikeCode(trimmed)) return trimmed.uppercase()
        return runCatching {
            val uri = Uri.parse(trimmed)
            val segs = uri.pathSegments
            // Takes the segment after the first "join" or "unirse". The lastIndex check makes sure
            // that segment exists, so ".../join/abc123?name=X" yields "ABC123".
            val idx = segs.indexOfFirst { it == "join" || it == "unirse" }
            if (idx >= 0 && idx < segs.lastIndex) segs[idx + 1].uppercase().takeIf(::looksLikeCode)
            else null
        }.getOrNull()
    }

    /** Nombre del círculo contenido en la URL (`?name=...`), si lo hay. */
    fun extractCircleName(scannedText: String?): String? {
        if (scannedText.isNullOrBlank()) return null
        // Returns the decoded value, or null when the parameter is absent or the URI is opaque.
        return runCatching { Uri.parse(scannedText.trim()).getQueryParameter("name") }.getOrNull()
    }

    /** Nombre de quien compartió el link (`?from=...`), si lo hay. */
    fun extractInviter(scannedText: String?): String? {
        if (scannedText.isNullOrBlank()) return null
        return runCatching { Uri.parse(scannedText.trim()).getQueryParameter("from") }.getOrNull()
    }

    /**
     * isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private fun looksLikeCode(s: String) =
        s.length == 6 && s.all { it.isLetterOrDigit() }
}
