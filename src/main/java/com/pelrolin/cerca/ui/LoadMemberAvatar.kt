package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.AvatarLoader
import com.pelrolin.cerca.family.CercaApi.MemberLocation

// Carga la foto de perfil de un miembro y repinta si aún no estaba guardada.
internal suspend fun loadMemberAvatar(
    url: String, fragment: CircleMapFragment, m: MemberLocation, members: List<MemberLocation>,
) {
    val bmp = AvatarLoader.load(url)
    // A null bitmap or an already-stored photo means nothing is stored and no repaint happens.
    if (bmp != null && fragment.avatarPhotos[m.deviceId] == null) {
        fragment.avatarPhotos[m.deviceId] = bmp
        fragment.render(members)
    }
}
