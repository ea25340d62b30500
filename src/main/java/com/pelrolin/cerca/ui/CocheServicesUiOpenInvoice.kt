/*
 * Fetches and decrypts an invoice on the IO dispatcher, then opens it in another app through a
 * FileProvider content URI, reporting each failure by toast.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openInvoice(
    activity: AppCompatActivity,
    blobId: String?,
    mime: String,
) {
    val file = withContext(Dispatchers.IO) {
        fetchInvoiceFile(activity, blobId, mime)
    }
    // Runs back on the caller's context; the authority must match a FileProvider declared in the
    // manifest, or getUriForFile throws.
    file.onSuccess { out ->
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            out,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If startActivity throws, for example because no app handles the MIME type, the exception
        // is caught and shown as a toast.
        val opened = runCatching { activity.startActivity(intent) }
        if (opened.exceptionOrNull() != null) {
            CocheServicesUi.toast(activity, "No hay ninguna app para abrir la factura")
        }
    }
    // A failed fetch shows its message, e.g. Sin sesión.
    file.exceptionOrNull()?.let { err ->
        CocheServicesUi.toast(activity, "No se pudo abrir: ${err.message}")
    }
}
