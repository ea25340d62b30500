package com.pelrolin.cerca.family

import org.json.JSONObject

/**
 * Descriptor de un adjunto cifrado compartido por familia. El texto del mensaje transporta
 * este descriptor serializado con un prefijo reconocible, `##CERCA-MEDIA##`, distinto del
 * de las rutas compartidas.
 *
 * Aquí solo va lo imprescindible para descargar y descifrar el contenido: la referencia al
 * objeto, la clave (envuelta), y metadatos para mostrar un placeholder con el tamaño real
 * mientras se descarga.
 *
 * Formato: prefijo [PREFIX] + JSON {kind,mediaId,keyEnvelope,mime,size,fileName?,durationMs?,w?,h?,thumb?,caption?}.
 */
data class SharedMediaPayload(
    val kind: Kind,
    /** Id del objeto almacenado; ruta de descarga. */
    val mediaId: String,
    /** Clave del contenido, envuelta. */
    val keyEnvelope: String,
    /** MIME del contenido descifrado (p. ej. "image/jpeg"), para mostrarlo bien. */
    val mime: String,
    /** Tamaño del objeto, para el placeholder antes de descargar. */
    val sizeBytes: Long,
    val fileName: String?,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    /** Miniatura en base64, para un preview instantáneo. */
    val thumbBase64: String?,
    /** Texto que acompaña al adjunto (mismo mensaje). */
    val caption: String?,
) {
    enum class Kind(val wire: String) {
        PHOTO("photo"), VIDEO("video"), AUDIO("audio"), DOCUMENT("document");

        companion object {
            /** Valores desconocidos se tratan como documento. */
            fun fromWire(s: String) = values().firstOrNull { it.wire == s } ?: DOCUMENT
        }
    }

    /** Serializa a `##CERCA-MEDIA##{json}` para meterlo como texto del mensaje. */
    fun serialize(): String {
        val o = JSONObject().apply {
            put("kind", kind.wire)
            put("mediaId", mediaId)
            put("keyEnvelope", keyEnvelope)
            put("mime", mime)
            put("size", sizeBytes)
            fileName?.let { put("fileName", it) }
            durationMs?.let { put("durationMs", it) }
            width?.let { put("w", it) }
            height?.let { put("h", it) }
            thumbBase64?.let { put("thumb", it) }
            // Blank captions are dropped here, and tryParse maps a blank or absent caption to
            // null, so both read back as null.
            if (!caption.isNullOrBlank()) put("caption", caption)
        }
        // JSONObject.toString() gives compact JSON, so the whole payload stays one line after the
        // prefix.
        return PREFIX + o
    }

    companion object {
        const val PREFIX = "##CERCA-MEDIA##"

        /** Devuelve el descriptor si el texto es un adjunto cifrado, o null si no lo es / inválido. */
        fun tryParse(text: String): SharedMediaPayload? {
            // The prefix must open the text exactly; leading whitespace or any other text before
            // it means this is not a media payload.
            if (!text.startsWith(PREFIX)) return null
            return try {
                val o = JSONObject(text.substring(PREFIX.length))
                // A missing kind, mediaId, keyEnvelope or mime makes getString throw, and the
                // catch turns that into null. A missing size becomes 0, absent numeric extras
                // become null, and blank optional strings become null.
                SharedMediaPayload(
                    kind = Kind.fromWire(o.getString("kind")),
                    mediaId = o.getString("mediaId"),
                    keyEnvelope = o.getString("keyEnvelope"),
                    mime = o.getString("mime"),
                    sizeBytes = o.optLong("size", 0L),
                    fileName = o.optString("fileName").ifBlank { null },
                    durationMs = if (o.has("durationMs")) o.getLong("durationMs") else null,
                    width = if (o.has("w")) o.getInt("w") else null,
                    height = if (o.has("h")) o.getInt("h") else null,
                    thumbBase64 = o.optString("thumb").ifBlank { null },
                    caption = o.optString("caption").ifBlank { null },
                )
            } catch (_: Exception) {
                // Any parse failure, including a wrong type such as a non-numeric w, yields null
                // rather than a partial descriptor.
                null
            }
        }
    }
}
