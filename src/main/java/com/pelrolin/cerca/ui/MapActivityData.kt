package com.pelrolin.cerca.ui

import androidx.core.content.ContextCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager
import kotlinx.coroutines.flow.first

// Lecturas y escrituras de MapActivity. Las que cambian lugares vuelven a registrar las geofences.

internal suspend fun loadLatestParking(act: MapActivity): ParkingEntity? = act.repo.latestParking()

internal suspend fun loadAllRoutes(act: MapActivity): List<RouteEntity> = act.repo.routes().first()

internal suspend fun loadRoutePoints(act: MapActivity, r: RouteEntity): List<RoutePointEntity> = act.fetchPoints(r)

internal suspend fun loadRoutePointsById(act: MapActivity, id: Long): List<RoutePointEntity> = act.repo.pointsFor(id)

internal suspend fun loadPlaces(act: MapActivity): List<PlaceEntity> = act.fetchPlaces()

internal suspend fun loadPlace(act: MapActivity, id: Long): PlaceEntity? = PlaceLookup(act, id).find()

/** Guarda el nuevo centro de un lugar arrastrado, lo repinta y refresca las geofences. */
internal suspend fun moveMarkedPlace(act: MapActivity, newLat: Double, newLng: Double, place: PlaceEntity) =
    act.finishMarkerDrag(place, newLat, newLng)

/** Un nombre null conserva el actual. */
internal suspend fun updatePlaceFields(
    act: MapActivity, place: PlaceEntity, name: String?, radiusM: Int,
    notify: Boolean, ignore: Boolean, icon: String?, sound: String?,
) {
    act.repo.updatePlace(place.copy(
        name = name ?: place.name, radiusM = radiusM.toFloat(), notifyOnEnter = notify,
        ignoreParking = ignore, icon = icon, enterSoundUri = sound,
    ))
    PlaceGeofenceManager.refreshAll(act)
}

internal suspend fun deletePlaceById(act: MapActivity, id: Long) {
    act.repo.deletePlace(id)
    PlaceGeofenceManager.refreshAll(act)
}

/** Alta de un lugar; sin nombre se llama "Sin nombre". Devuelve su id. */
internal suspend fun insertPlace(
    act: MapActivity, lat: Double, lng: Double, name: String?, radius: Int,
    notify: Boolean, ignore: Boolean, icon: String?, sound: String?,
): Long {
    val id = act.insertNewPlace(PlaceEntity(
        name = name?.trim().orEmpty().ifBlank { "Sin nombre" }, lat = lat, lng = lng,
        radiusM = radius.toFloat(), colorArgb = ContextCompat.getColor(act, R.color.parking_blue),
        ignoreParking = ignore, notifyOnEnter = notify, createdMs = System.currentTimeMillis(),
        icon = icon, enterSoundUri = sound,
    ))
    PlaceGeofenceManager.refreshAll(act)
    return id
}

/** Borra el aparcamiento y cierra el mapa, que ya no lo mostraría. */
internal suspend fun deleteParking(act: MapActivity, id: Long) = ParkingDeleteAndFinish(act, id).execute()
