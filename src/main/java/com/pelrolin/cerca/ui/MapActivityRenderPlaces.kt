/*
 * Loads the list of all stored places from repo's allPlaces.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

internal suspend fun MapActivity.fetchPlaces(): List<PlaceEntity> = repo.allPlaces()
