/*
 * Stores the picked icon key in a one-slot array that the create dialog reads later, and updates
 * the preview image to match.
 */
package com.pelrolin.cerca.ui

import android.widget.ImageView

import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.PlaceIcons

/** Lambda for [MapActivity.showCreatePlaceDialog] — pick icon. */
private class MapActivityCreateIconPicker(
    private val selectedIcon: Array<String>,
    private val iconPreview: ImageView
) : (String) -> Unit {
    override fun invoke(key: String) {
        selectedIcon[0] = key
        // Keys with no drawable show the default place icon.
        iconPreview.setImageResource(PlaceIcons.drawableOf(key) ?: R.drawable.ic_place_default)
    }
}
