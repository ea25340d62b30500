package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/** Clave de agrupado: el deviceId de cada miembro. */
internal val clusterKey: (CercaApi.MemberLocation) -> CharSequence = { it.deviceId }
