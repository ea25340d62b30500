/*
 * Caches reverse-geocoded addresses keyed by coordinates rounded to three decimals; resolve
 * queries AddressResolver only on a miss, while get never suspends.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.service.AddressResolver

internal object AddressCache {
    private val cache = mutableMapOf<String, String>()

    private fun cellKey(lat: Double, lng: Double): String =
        String.format("%.3f,%.3f", lat, lng)

    fun get(lat: Double, lng: Double): String? = cache[cellKey(lat, lng)]

    suspend fun resolve(lat: Double, lng: Double): String? {
        val key = cellKey(lat, lng)
        cache[key]?.let { return it }
        // Null results aren't stored, so the next call retries.
        val addr = AddressResolver.reverse(lat, lng) ?: return null
        cache[key] = addr
        return addr
    }
}
