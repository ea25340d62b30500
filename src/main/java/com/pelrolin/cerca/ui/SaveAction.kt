/*
 * Saves edits from the place form: reads the widgets into a copy of the place, writes it on the IO
 * dispatcher, then redraws it on the map and refreshes geofences.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Acción de guardar edición de lugar. */
internal class SaveAction(
    private val name: com.google.android.material.textfield.TextInputEditText,
    private val radiusSlider: com.google.android.material.slider.Slider,
    private val notifySwitch: com.google.android.material.switchmaterial.SwitchMaterial,
    private val ignoreSwitch: com.google.android.material.switchmaterial.SwitchMaterial,
    private val selectedIcon: Array<String?>,
    private val selectedSound: Array<String?>,
    private val place: com.pelrolin.cerca.db.PlaceEntity,
    private val activity: MapActivity,
) : () -> Unit {
    override fun invoke() {
        val typed = name.text?.toString()?.trim().orEmpty()
        // A blank or whitespace-only field keeps the existing name rather than saving an empty
        // one.
        val newName = if (typed.isBlank()) place.name else typed
        val neuftRadius = radiusSlider.value
        val newNotify = notifySwitch.isChecked
        val newIgnore = ignoreSwitch.isChecked
        // Icon and sound are read from the first slot of each holder array, so whatever was last
        // written there before saving is used.
        val newIcon = selectedIcon[0]
        val newSound = selectedSound[0]
        val newPlace = place.copy(
            name = newName,
            radiusM = neuftRadius,
            ignoreParking = newIgnore,
            notifyOnEnter = newNotify,
            icon = newIcon,
            enterSoundUri = newSound,
        )
        // Runs in the activity's lifecycle scope, so it is cancelled if the activity is destroyed.
        // The redraw and geofence refresh start only after the database update returns.
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { activity.repo.updatePlace(newPlace) }
            activity.drawPlace(newPlace)
            activity.map.invalidate()
            com.pelrolin.cerca.service.PlaceGeofenceManager.refreshAll(activity)
        }
    }
}
