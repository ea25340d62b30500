/*
 * Editor callback that recomputes the reminder fields and then the ITV field from the current
 * date, selection and vehicle. fillRemind runs first because syncItv also receives monthsField,
 * which fillRemind may have just rewritten. itvTouched is the same BooleanRef that the ITV field's
 * edit callback sets, so syncItv can see whether the user edited that field.
 */
package com.pelrolin.cerca.ui

import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.MaintenancePlan
import kotlin.jvm.internal.Ref

/**
 * Rellena el próximo aviso (meses/km) y sincroniza la próxima ITV.
 */
private class CocheServicesUiShowServiceEditor1(
    private val vehicle: CocheStore.Vehicle,
    private val existing: CocheStore.Service?,
    private val monthsField: TextInputEditText,
    private val remindKmField: TextInputEditText,
    private val selected: MutableList<MaintenancePlan.MaintenanceType>,
    private val dateField: TextInputEditText,
    private val itvNextField: TextInputEditText,
    private val itvTouched: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        CocheServicesUi.fillRemind(
            vehicle,
            existing,
            monthsField,
            remindKmField,
            selected,
            dateField,
        )
        CocheServicesUi.syncItv(
            selected,
            itvNextField,
            itvTouched,
            existing,
            vehicle,
            monthsField,
            dateField,
        )
    }
}
