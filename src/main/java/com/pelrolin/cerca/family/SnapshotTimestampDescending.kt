/*
 * Orders parking entities by timestamp, newest first, e.g. 200 sorts before 100.
 */
package com.pelrolin.cerca.family

import com.pelrolin.cerca.db.ParkingEntity

// Más reciente primero.
internal class SnapshotTimestampDescending : Comparator<ParkingEntity> {
    override fun compare(a: ParkingEntity, b: ParkingEntity): Int = b.timestamp.compareTo(a.timestamp)
}
