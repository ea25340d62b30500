package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/**
 * Orders by deviceId alone; members with equal ids compare as equal.
 */
private class DeviceIdComparator : Comparator<CercaApi.MemberLocation> { override fun compare(a: CercaApi.MemberLocation, b: CercaApi.MemberLocation) = compareValues(a.deviceId, b.deviceId) }
