package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.SharedMediaPayload

// Descifra el blob con la clave del sobre; null si falla.
internal fun decryptMediaPayload(
    id: CercaIdentityStore.Identity,
    encrypted: ByteArray,
    payload: SharedMediaPayload
): ByteArray? =
    runCatching { CercaCrypto.decryptBlob(id.privateKey, encrypted, payload.keyEnvelope) }.getOrNull()
