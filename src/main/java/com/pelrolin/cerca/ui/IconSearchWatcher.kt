/*
 * Filters icon picker items as the user types. After each edit it rebuilds the filtered list from
 * all items and notifies the adapter. When nothing matches, it hides the list and shows the empty
 * hint instead.
 */
package com.pelrolin.cerca.ui

import android.view.View

/** Filtro de búsqueda de iconos. */
class IconSearchWatcher(
    private val filtered: MutableList<IconPickerItem>,
    private val allItems: List<IconPickerItem>,
    private val adapter: IconPickerAdapter,
    private val emptyHint: android.widget.TextView,
    private val list: android.widget.ListView,
) : android.text.TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: android.text.Editable?) {
        // The query is trimmed and lowercased, so " Car " becomes "car", while searchText is
        // compared as stored, so uppercase letters in it never match.
        val q = s?.toString()?.trim()?.lowercase().orEmpty()
        filtered.clear()
        if (q.isEmpty()) {
            filtered.addAll(allItems)
        } else {
            filtered.addAll(allItems.filter { it.searchText.contains(q) })
        }
        adapter.notifyDataSetChanged()
        emptyHint.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }
}
