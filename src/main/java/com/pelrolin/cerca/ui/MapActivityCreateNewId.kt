/*
 * Inserts a place through repo and returns the Long that becomes its id.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

internal suspend fun MapActivity.insertNewPlace(entity: PlaceEntity): Long = repo.insertPlace(entity)
