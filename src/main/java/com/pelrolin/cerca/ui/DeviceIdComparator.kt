/*
 * Compares member locations only by deviceId, so locations with the same id compare equal.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/**
 * Orden estable por deviceId.
 */
internal class DeviceIdComparator : Comparator<CercaApi.MemberLocation> {
    override fun compare(a: CercaApi.MemberLocation, b: CercaApi.MemberLocation): Int =
        compareValues(a.deviceId, b.deviceId)
}
