/*
 * Encrypts bytes to one device key; any Throwable becomes null.
 */
package com.pelrolin.cerca.ui

internal fun encryptEnvelopeForSelected(key: com.pelrolin.cerca.family.CercaApi.DeviceKey, bytes: ByteArray): String? = try {
    com.pelrolin.cerca.family.CercaCrypto.encryptEnvelope(key.pubkey, bytes)
} catch (_: Throwable) { null }
