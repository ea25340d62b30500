package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi.MemberLocation

// Llave de orden: los demás (false) antes que yo (true).
internal fun othersFirstKey(myId: String): (MemberLocation) -> Comparable<*> =
    { m -> m.deviceId == myId }
