/*
 * Callback that replaces only the name of the place identified by f.placeId, keeping its other
 * saved fields, through guardarSitio in the activity's lifecycle scope.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.DestinoProbable
import kotlinx.coroutines.launch

/** Renombrar: reescribe el nombre del lugar. */
internal class RenamePlaceAction(
    private val activity: DestinosActivity,
    private val f: DestinoProbable.Fila,
) : (String) -> Unit {
    override fun invoke(n: String) {
        activity.lifecycleScope.launch {
            activity.guardarSitio(f.placeId!!) { it.copy(name = n) }
        }
    }
}
