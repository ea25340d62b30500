package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaCrypto

/** Cifra para el peer; null si falla. */
internal fun ChatActivity.encryptMedia(bytes: ByteArray) =
    runCatching { CercaCrypto.encryptBlob(peerPubkey, bytes) }.getOrNull()
