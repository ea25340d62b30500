package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore

// Descifra el sobre de un mensaje del buzón; null si falla.
internal fun decryptInboxEnvelope(id: CercaIdentityStore.Identity, m: CercaApi.InboxMessage): ByteArray? =
    runCatching { CercaCrypto.decryptEnvelope(id.privateKey, m.ciphertextEnvelope) }.getOrNull()
