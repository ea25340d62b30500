/*
 * Looks up a city query with AddressResolver, then either toasts that nothing matched, goes
 * straight to a single hit, or shows a dialog listing the hits' names.
 */
package com.pelrolin.cerca.ui

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.pelrolin.cerca.service.AddressResolver

// Busca la ciudad y va a ella (1 resultado) o lista para elegir.
internal suspend fun runCitySearch(q: String, fragment: CircleMapFragment) {
    val hits = AddressResolver.search(q, 5)
    if (hits.isEmpty()) { Toast.makeText(fragment.requireContext(), "Sin resultados para «$q»", Toast.LENGTH_SHORT).show(); return }
    if (hits.size == 1) {
        fragment.goToHit(hits[0])
    } else {
        // Dialog rows are built from hits in the same order, so the chosen index selects the
        // matching hit.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("Elige una")
            .setItems(hits.map { it.displayName }.toTypedArray<CharSequence>()) { _, which -> fragment.goToHit(hits[which]) }
            .show()
    }
}
