package com.pelrolin.cerca.ui

import com.pelrolin.cerca.R

/** Muestra u oculta el punto de actualización: en el [CalmaShell] si existe; si
 *  no, en la entrada "más" de la BottomNav. */
internal fun applyUpdateBadge(activity: HomeActivity, on: Boolean) {
    val shell = activity.shell
    if (shell != null) { shell.setUpdateDot(on); return }
    // getOrCreateBadge reuses an existing badge, so repeated calls only toggle visibility.
    val badge = activity.bottomNav.getOrCreateBadge(R.id.nav_more)
    badge.isVisible = on
}
