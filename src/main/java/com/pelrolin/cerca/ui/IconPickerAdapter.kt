/*
 * Renders icon picker rows for a list view, filling each row with the item's drawable and label
 * from the list given to the base adapter; changes to that list show after notifyDataSetChanged.
 */
package com.pelrolin.cerca.ui

import android.view.View

/** Adapter de la lista filtrada de iconos. */
class IconPickerAdapter(
    private val activity: MapActivity,
    filtered: MutableList<IconPickerItem>,
    resource: Int,
) : android.widget.ArrayAdapter<IconPickerItem>(activity, resource, filtered) {
    override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
        // Reuses a recycled row when one is given; attachToRoot is false because the list attaches
        // the row itself.
        val v = convertView ?: activity.layoutInflater.inflate(
            com.pelrolin.cerca.R.layout.item_icon_row,
            parent,
            false,
        )
        val item = getItem(position)!!
        v.findViewById<android.widget.ImageView>(com.pelrolin.cerca.R.id.image_icon)
            .setImageResource(item.drawableRes)
        v.findViewById<android.widget.TextView>(com.pelrolin.cerca.R.id.text_label).text = item.label
        return v
    }
}
