/*
 * Runs the same repository query as loadLatestForCenter, and the result may be null.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

private suspend fun MapActivity.loadLatestForOnCreate(): ParkingEntity? = repo.latestParking()
