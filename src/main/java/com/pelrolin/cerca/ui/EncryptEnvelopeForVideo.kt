/*
 * Encrypts video bytes to one device key; any Throwable returns null.
 */
package com.pelrolin.cerca.ui

internal fun encryptEnvelopeForVideo(key: com.pelrolin.cerca.family.CercaApi.DeviceKey, bytes: ByteArray): String? = try {
    com.pelrolin.cerca.family.CercaCrypto.encryptEnvelope(key.pubkey, bytes)
} catch (_: Throwable) { null }
