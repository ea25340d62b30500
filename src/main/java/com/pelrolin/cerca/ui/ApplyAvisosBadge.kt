package com.pelrolin.cerca.ui

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.pelrolin.cerca.R

/** Pinta el contador de avisos: en el [CalmaShell] si existe; si no, como badge
 *  sobre la acción de avisos de la Toolbar. */
internal fun applyAvisosBadge(activity: HomeActivity, n: Int) {
    val shell = activity.shell
    if (shell != null) { shell.setAvisos(n); return }
    // Without the avisos action in the menu there is nothing to anchor the badge to.
    activity.toolbar.menu.findItem(R.id.action_avisos) ?: return
    // One badge per toolbar, kept in its tag, so later counts update it instead of stacking.
    val badge = activity.toolbar.getTag(R.id.action_avisos) as? BadgeDrawable
        ?: BadgeDrawable.create(activity).also {
            BadgeUtils.attachBadgeDrawable(it, activity.toolbar, R.id.action_avisos)
            activity.toolbar.setTag(R.id.action_avisos, it)
        }
    // En el estilo Calma el badge va en coral.
    if (LookStore.isCalma(activity)) badge.backgroundColor = CalmaTheme.coral
    // A zero or negative count hides the badge instead of showing a number.
    if (n > 0) { badge.number = n; badge.isVisible = true } else badge.isVisible = false
}
