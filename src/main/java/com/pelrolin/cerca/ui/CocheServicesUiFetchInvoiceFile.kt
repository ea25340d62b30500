/*
 * Downloads a vault blob, decrypts it with this device's vault key and writes the plaintext into
 * cacheDir/invoices, returning that file.
 */
package com.pelrolin.cerca.ui

import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.VaultSync
import java.io.File

internal suspend fun fetchInvoiceFile(
    activity: AppCompatActivity,
    blobId: String?,
    mime: String,
): Result<File> = runCatching {
    // A missing key or session throws here, and runCatching turns it into a failed Result carrying
    // this message.
    val key = checkNotNull(VaultSync.keyOrNull(activity)) { "Este móvil no tiene la llave del vault" }
    val id = checkNotNull(CercaIdentityStore.identity.value) { "Sin sesión" }
    val api = CercaApi(token = id.token)
    val sealed = api.vaultBlobGet(blobId!!)
    val plain = CercaCrypto.openBytes(key, sealed)
    val dir = File(activity.cacheDir, "invoices").apply { mkdirs() }
    // Blob a1 with image/png becomes a1.jpg, and only application/pdf gets pdf; an existing file
    // is overwritten.
    File(dir, "$blobId.${if (mime == "application/pdf") "pdf" else "jpg"}").apply {
        writeBytes(plain)
    }
}
