package com.pelrolin.cerca.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registra (o reregistra) los Places como geofences de `Geofencing API`.
 */
object PlaceGeofenceManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Remplaza la totalidad de geofences registradas con los lugares vigilados de la BD, sin
     * tener que hacer remove/add uno por uno.
     * Opcionalmente dispara [onComplete] cuando Play Services reporta listo.
     */
    fun refreshAll(context: Context, onComplete: (() -> Unit)? = null) {
        // El radar de hospitales corre aparte de las geofences de lugares (aunque no hubiera
        // ningún permiso, igual queremos el modo quieto).
        scope.launch { runCatching { HospitalQuiet.sync(context) } }
        // Without permission the registered fences are left untouched, but the caller is still
        // notified.
        if (!hasBackgroundLocationPermission(context)) {
            onComplete?.invoke(); return
        }
        val client = LocationServices.getGeofencingClient(context)
        val pi = pendingIntent(context)
        // Removing every fence tied to this PendingIntent before adding clears places that were
        // deleted or are no longer watched. The listener also runs on failure, so the fences are
        // still re-added.
        client.removeGeofences(pi).addOnCompleteListener {
            scope.launch {
                val places = ParkingRepository.get(context).allPlaces().filter { it.watched }
                // GeofencingRequest.Builder rejects a request with no geofences, so an empty list
                // stops here and leaves none registered.
                if (places.isEmpty()) { onComplete?.invoke(); return@launch }
                val fences = places.map { it.toGeofence() }
                val request = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(fences)
                    .build()
                // Permission can be revoked after the earlier check, and onComplete fires either
                // way.
                try {
                    client.addGeofences(request, pi).addOnCompleteListener { onComplete?.invoke() }
                } catch (e: SecurityException) {
                    onComplete?.invoke()
                }
            }
        }
    }

    // Un lugar se vigila si avisa al entrar o si es un hospital.
    val PlaceEntity.watched: Boolean
        get() = notifyOnEnter || HospitalQuiet.isHospital(this)

    // La geofence es bidireccional: PlaceTransitionReceiver recibe ENTER y EXIT.
    private fun PlaceEntity.toGeofence(): Geofence =
        Geofence.Builder()
            .setRequestId("place-$id")
            // Radio inflado según PlaceExitConfirm.
            .setCircularRegion(lat, lng, PlaceExitConfirm.effectiveRadius(radiusM))
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

    // Android 12+ exige mutabilidad explícita en el PendingIntent.
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, PlaceTransitionReceiver::class.java).apply {
            action = "com.pelrolin.cerca.PLACE_TRANSITION"
        }
        // A fixed request code and action make every call return the same PendingIntent, which
        // lets removeGeofences match the earlier registration.
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    // ACCESS_BACKGROUND_LOCATION no es opcional para recibir ENTER/EXIT con la app cerrada.
    private fun hasBackgroundLocationPermission(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Devuelve el primer Place cuyo radio contiene las coords, o null.
     */
    fun placeContaining(places: List<PlaceEntity>, lat: Double, lng: Double): PlaceEntity? {
        // This uses the raw radiusM, not the inflated geofence radius. When places overlap, list
        // order decides which one wins.
        return places.firstOrNull { p ->
            val out = FloatArray(1)
            Location.distanceBetween(p.lat, p.lng, lat, lng, out)
            out[0] <= p.radiusM
        }
    }
}
