// Stand-in for Google Play services location on the device (fused location, activity recognition,
// geofencing), which a Robolectric run does not have. The shadows below hand out in-process clients
// from LocationServices / ActivityRecognition; a run feeds fixes (fix) and activity transitions
// (transition), and the clients deliver them as Play services would: fixes to the registered
// LocationCallbacks, transitions to the registered PendingIntent as an ActivityTransitionResult,
// and ENTER/EXIT intents (GeofencingEvent format) when a fed fix crosses a registered geofence.
// Use with @Config(shadows = [ShadowLocationServices::class, ShadowActivityRecognition::class]).
package com.pelrolin.cerca.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayLocation {
    val callbacks = mutableListOf<LocationCallback>()
    var last: Location? = null
    private var transitionsPi: PendingIntent? = null
    private val fences = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()
    private val inside = HashSet<String>()
    private lateinit var ctx: Context

    fun reset(context: Context) {
        ctx = context.applicationContext
        callbacks.clear(); last = null; transitionsPi = null; fences.clear(); inside.clear()
    }

    /** A fix from the device's location provider. */
    fun fix(lat: Double, lng: Double, speedMs: Float? = null, accuracy: Float = 5f, time: Long = System.currentTimeMillis()): Location {
        val loc = Location("fused").apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; this.time = time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speedMs?.let { speed = it; speedAccuracyMetersPerSecond = 0.5f }
        }
        last = loc
        // Each fed fix reaches every registered callback at once on the calling thread, whatever
        // interval, priority, Looper or Executor the request named, unlike Play services, which
        // paces fixes by the LocationRequest and posts them there.
        callbacks.toList().forEach { it.onLocationResult(LocationResult.create(listOf(loc))) }
        for ((id, f) in fences.toList()) {
            val d = FloatArray(1)
            Location.distanceBetween(f.first.latitude, f.first.longitude, lat, lng, d)
            val nowInside = d[0] <= f.first.radius
            if (nowInside != (id in inside)) {
                if (nowInside) inside += id else inside -= id
                // A crossing sends ENTER or EXIT even when the geofence was built without that
                // transition type, and no initial trigger, dwell or expiry is applied, unlike Play
                // services.
                sendGeofence(f.first, f.second, if (nowInside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT, loc)
            }
        }
        return loc
    }

    /** An activity-recognition transition (DetectedActivity type, ActivityTransition enter/exit). */
    fun transition(activityType: Int, transitionType: Int) {
        // Every transition fed is sent, not only those the ActivityTransitionRequest asked for,
        // and removeActivityTransitionUpdates does not stop them here.
        val pi = transitionsPi ?: return
        val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())))
        val intent = Intent()
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        pi.send(ctx, 0, intent)
    }

    private fun sendGeofence(g: Geofence, pi: PendingIntent, transition: Int, loc: Location) {
        val p = Parcel.obtain()
        (g as Parcelable).writeToParcel(p, 0)
        val bytes = p.marshall(); p.recycle()
        val intent = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", loc)
        pi.send(ctx, 0, intent)
    }

    private fun <T> client(type: Class<T>, handle: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            val a = args ?: emptyArray()
            val r = handle(m.name, a)
            if (r == Unit) (if (Task::class.java.isAssignableFrom(m.returnType)) Tasks.forResult(null) else null) else r
        })

    val fused: FusedLocationProviderClient = client(FusedLocationProviderClient::class.java) { name, a ->
        when (name) {
            "requestLocationUpdates" -> { (a.firstOrNull { it is LocationCallback } as? LocationCallback)?.let { callbacks += it }; Unit }
            "removeLocationUpdates" -> { callbacks.remove(a[0]); Unit }
            "getLastLocation", "getCurrentLocation" -> Tasks.forResult(last)
            else -> Unit
        }
    }

    /**
     * removeGeofences with a PendingIntent clears every geofence here, whereas Play services
     * removes only those added with that PendingIntent.
     */
    val geofencing: GeofencingClient = client(GeofencingClient::class.java) { name, a ->
        when (name) {
            "addGeofences" -> {
                val req = a[0] as GeofencingRequest; val pi = a[1] as PendingIntent
                req.geofences.forEach { fences[it.requestId] = it to pi }
                Unit
            }
            "removeGeofences" -> { if (a[0] is PendingIntent) fences.clear() else (a[0] as List<*>).forEach { fences.remove(it) }; Unit }
            else -> Unit
        }
    }

    val recognition: ActivityRecognitionClient = client(ActivityRecognitionClient::class.java) { name, a ->
        if (name == "requestActivityTransitionUpdates") transitionsPi = a[1] as PendingIntent
        Unit
    }

    /** Geofences registered right now, by request id. */
    fun geofenceIds(): Set<String> = fences.keys
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient = PlayLocation.fused
        @JvmStatic @Implementation fun getGeofencingClient(ctx: Context): GeofencingClient = PlayLocation.geofencing
        @JvmStatic @Implementation fun getFusedLocationProviderClient(act: Activity): FusedLocationProviderClient = PlayLocation.fused
        @JvmStatic @Implementation fun getGeofencingClient(act: Activity): GeofencingClient = PlayLocation.geofencing
    }
}

@Implements(ActivityRecognition::class)
class ShadowActivityRecognition {
    companion object {
        @JvmStatic @Implementation fun getClient(ctx: Context): ActivityRecognitionClient = PlayLocation.recognition
        @JvmStatic @Implementation fun getClient(act: Activity): ActivityRecognitionClient = PlayLocation.recognition
    }
}
