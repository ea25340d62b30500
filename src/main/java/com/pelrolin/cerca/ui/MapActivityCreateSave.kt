/*
 * Builds a place from the create dialog's current inputs when save is clicked, then hands it to
 * savePlace in the activity's lifecycle scope. Icon and sound come from one-slot arrays that the
 * pickers write to, so the latest choice is read at click time.
 */
package com.pelrolin.cerca.ui

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.PlaceEntity

import kotlinx.coroutines.launch

/** Lambda for [MapActivity.showCreatePlaceDialog] — save click. */
private class MapActivityCreateSave(
    private val name: TextInputEditText,
    private val lat: Double,
    private val lng: Double,
    private val radiusSlider: Slider,
    private val activity: MapActivity,
    private val ignoreSwitch: SwitchMaterial,
    private val notifySwitch: SwitchMaterial,
    private val selectedIcon: Array<String>,
    private val selectedSound: Array<String>
) : () -> Unit {
    override fun invoke() {
        // Null, empty or whitespace-only names become "Sin nombre"; for example, "  Casa " is
        // saved as "Casa".
        val title = name.text?.toString()?.trim().orEmpty().ifBlank { "Sin nombre" }
        val place = PlaceEntity(
            name = title,
            lat = lat,
            lng = lng,
            radiusM = radiusSlider.value,
            colorArgb = ContextCompat.getColor(activity, R.color.parking_blue),
            ignoreParking = ignoreSwitch.isChecked,
            notifyOnEnter = notifySwitch.isChecked,
            createdMs = System.currentTimeMillis(),
            icon = selectedIcon[0],
            enterSoundUri = selectedSound[0]
        )
        // The save runs in lifecycleScope, so it is cancelled if the activity is destroyed before
        // it finishes.
        activity.lifecycleScope.launch { activity.savePlace(place) }
    }
}
