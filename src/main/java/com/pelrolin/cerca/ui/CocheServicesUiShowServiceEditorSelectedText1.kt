/*
 * Returns each maintenance type's label. Its (type) -> CharSequence shape fits a joinToString
 * transform.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.MaintenancePlan

private object CocheServicesUiShowServiceEditorSelectedText1 : (MaintenancePlan.MaintenanceType) -> CharSequence {
    override fun invoke(it: MaintenancePlan.MaintenanceType): CharSequence {
        return it.label
    }
}
