/*
 * Runs the confirmed logout in a fixed order: it ends the session through the API with the stored
 * token, resets the local identity, shows a toast, and then opens the auth screen.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.widget.Toast

import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore

/** Acción del diálogo de confirmación de cierre de sesión. */
internal class ConfirmLogoutBlock(
    private val id: CercaIdentityStore.Identity,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        CercaApi(token = id.token).authLogout()
        CercaIdentityStore.reset(activity)
        Toast.makeText(activity, "Sesión cerrada", Toast.LENGTH_SHORT).show()
        activity.startActivity(Intent(activity, AuthActivity::class.java))
    }
}
