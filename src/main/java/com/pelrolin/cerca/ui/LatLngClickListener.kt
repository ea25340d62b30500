package com.pelrolin.cerca.ui

/** OnClickListener que reenvía el clic al fragment junto con una coordenada fija. */
class LatLngClickListener(
    private val fragment: CircleMapFragment,
    private val lat: Double,
    private val lng: Double,
) : android.view.View.OnClickListener {
    /**
     * Passes the fixed coordinate and the clicked view, so one fragment handler serves every
     * listener instance.
     */
    override fun onClick(view: android.view.View) = fragment.onLatLngClick(lat, lng, view)
}
