package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/**
 * Carga la lista de círculos. Si hay 0 → aviso; 1 → selecciona; >1 → selector (restaurando el
 * último elegido si sigue pudiendo verlo).
 */
internal suspend fun loadCircles(api: CercaApi, fragment: CircleMapFragment) {
    // The list is stored in circles before branching, so it is set even when empty.
    api.listCircles().onSuccess { list ->
        fragment.circles = list
        // The bar opens the picker, which also holds the circle map's menu, whatever the number of circles.
        fragment.home()?.setBarClickListener(com.pelrolin.cerca.ui.CirclePickerAction(fragment, list))
        when (list.size) {
            0 -> fragment.showEmpty("No estás en ningún círculo. Ve a Familia para crear o unirte.")
            1 -> {
                fragment.selectCircle(list[0].circleId, list[0].name)
            }
            else -> {
                // Restaura el último círculo elegido si sigue en la lista; si no, el primero.
                val activeId = com.pelrolin.cerca.family.ActiveCircleStore.get(fragment.requireContext())
                // Falls back to the first circle when no id is stored or it is no longer listed.
                val pick = list.firstOrNull { it.circleId == activeId } ?: list[0]
                fragment.selectCircle(pick.circleId, pick.name)
            }
        }
    }.onFailure { fragment.showEmpty("No se pudo cargar tus círculos: " + it.message?.take(80)) }
}
