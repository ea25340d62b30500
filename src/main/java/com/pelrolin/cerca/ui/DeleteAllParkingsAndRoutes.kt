/*
 * Clears all stored parkings and then all stored routes through the activity's repository.
 */
package com.pelrolin.cerca.ui

internal suspend fun MainActivity.deleteAllParkingsAndRoutes() {
    repo.deleteAllParkings()
    repo.deleteAllRoutes()
}
