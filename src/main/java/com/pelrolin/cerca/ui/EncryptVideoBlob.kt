/*
 * Encrypts the video once for many devices; any Throwable returns null.
 */
package com.pelrolin.cerca.ui

internal fun encryptVideoBlob(
    allTargets: List<com.pelrolin.cerca.family.CercaApi.DeviceKey>,
    videoBytes: ByteArray,
): com.pelrolin.cerca.family.CercaCrypto.MultiRecipientBlob? = try {
    com.pelrolin.cerca.family.CercaCrypto.encryptBlobForMany(
        allTargets.associate { it.deviceId to it.pubkey }, videoBytes)
} catch (_: Throwable) { null }
