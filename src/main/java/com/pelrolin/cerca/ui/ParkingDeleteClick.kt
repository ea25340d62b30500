package com.pelrolin.cerca.ui

/** Borra un parking por id. */
internal class ParkingDeleteClick(private val activity: MainActivity) : (Long) -> Unit {
    /**
     * Passes only the id; deletion itself is left to the activity.
     */
    override fun invoke(id: Long) = activity.deleteParkingById(id)
}
