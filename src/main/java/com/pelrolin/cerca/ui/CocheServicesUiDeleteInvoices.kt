/*
 * Through one CercaApi built from the identity's token, calls vaultBlobDelete for each object
 * entry in the array that has a non-blank blob_id; optString gives an empty string when the key is
 * missing, so that entry is skipped.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import org.json.JSONArray

internal suspend fun deleteInvoices(
    id: CercaIdentityStore.Identity,
    arr: JSONArray,
) {
    val api = CercaApi(token = id.token)
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val blobId = obj.optString("blob_id")
        if (blobId.isNotBlank()) {
            api.vaultBlobDelete(blobId)
        }
    }
}
