package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.AvatarLoader
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore

/**
 * Rellena el bloque de identidad del cajón (nombre + foto + círculo activo) y
 * registra los miembros del círculo en Calma. Sin círculos no pinta nada; si
 * fallan las ubicaciones, sigue con la lista de miembros vacía.
 */
internal suspend fun loadCalmaDrawerBlock(id: CercaIdentityStore.Identity, activity: HomeActivity, shell: CalmaShell) {
    val api = CercaApi(token = id.token)
    // A failed circle list returns early, leaving the drawer untouched.
    val circles = api.listCircles().getOrElse { return }
    val active = ActiveCircleStore.get(activity)
    // Prefers the stored active circle, falls back to the first one, and stops when there are
    // none.
    val circle = circles.firstOrNull { it.circleId == active } ?: circles.firstOrNull() ?: return
    activity.calmaCircle = circle
    val avatar = AvatarLoader.load(id.avatarUrl)
    // A location failure becomes an empty member list instead of aborting.
    val locs = api.circleLatestLocations(circle.circleId).getOrNull().orEmpty()
    val members = CercaApi.enElCirculo(locs, id.deviceId)
    CalmaTheme.registerMembers(activity, members.map { it.deviceId })
    shell.setDrawerPerson(
        name = id.displayName,
        sub = "${circle.name} · ${circle.memberCount} ${if (circle.memberCount == 1) "miembro" else "miembros"}",
        color = CalmaTheme.colorForDevice(activity, id.deviceId),
        photo = avatar,
    )
    // Keeps only the first word of each trimmed name, e.g. "First Last" -> "First".
    shell.setDrawerMembers(members.map { it.displayName.trim().split(" ").first() to CalmaTheme.colorForDevice(activity, it.deviceId) })
}
