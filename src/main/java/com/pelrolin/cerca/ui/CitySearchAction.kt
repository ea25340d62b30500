package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

// Busca y va a la ciudad: 1 resultado → ir; varios → elegir.
internal fun citySearchAction(cityQuery: TextInputEditText, fragment: CircleMapFragment): () -> Unit = {
    val q = cityQuery.text?.toString()?.trim().orEmpty()
    if (q.isNotBlank()) fragment.viewLifecycleOwner.lifecycleScope.launch { runCitySearch(q, fragment) }
}
