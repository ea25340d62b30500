package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi.MemberLocation

// Orden alfabético por nombre en minúsculas.
internal val memberNameSortKey: (MemberLocation) -> Comparable<*> =
    { m -> m.displayName.lowercase() }
