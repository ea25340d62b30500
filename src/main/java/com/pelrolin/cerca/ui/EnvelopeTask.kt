package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto

/** El sobre e2e del adjunto. null = el cifrado falló. */
class EnvelopeTask(
    private val key: CercaApi.DeviceKey,
    private val payload: ByteArray,
) {
    /**
     * Any exception from encryption becomes null, hiding its cause from callers.
     */
    suspend operator fun invoke(): String? =
        runCatching { CercaCrypto.encryptEnvelope(key.pubkey, payload) }.getOrNull()
}
