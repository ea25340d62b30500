package com.pelrolin.cerca.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelrolin.cerca.db.ParkingRepository
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Confirma con retraso la salida de un lugar: primero mira si se ven sus redes
 * wifi y, si no, pide un fix de GPS fresco y compara la distancia al centro.
 */
object PlaceExitConfirm {
    private const val TAG = "PlaceExit"

    /** Muestras con mas incertidumbre que esto no sirven para decidir. */
    private const val MAX_ACCURACY_M = 200f

    /** Margen minimo que se suma al radio efectivo al comparar distancias. */
    private const val MARGIN_M = 50f

    /** Radio minimo con el que se compara la distancia a un lugar. */
    const val MIN_RADIUS_M = 150f

    /** Minutos de espera antes de confirmar la salida. */
    const val DELAY_MIN = 3L
    /**
     * One unique work name per place lets cancel() and KEEP act on just that place's check.
     */
    private fun name(placeId: Long) = "place-exit-$placeId"

    fun effectiveRadius(radiusM: Float): Float {
        return maxOf(radiusM, MIN_RADIUS_M)
    }

    /** Agenda la confirmacion diferida (DELAY_MIN); si ya hay una pendiente, se conserva. */
    fun schedule(ctx: Context, placeId: Long) {
        val req =
            OneTimeWorkRequestBuilder<Worker>()
                .setInitialDelay(DELAY_MIN, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES)
                .setInputData(Data.Builder().putLong("place", placeId).build())
                .build()
        // KEEP means a second call while one is pending leaves the original request and its start
        // time untouched, so repeated triggers do not push the check later.
        WorkManager.getInstance(ctx).enqueueUniqueWork(name(placeId), ExistingWorkPolicy.KEEP, req)
    }

    fun cancel(ctx: Context, placeId: Long) {
        WorkManager.getInstance(ctx).cancelUniqueWork(name(placeId))
    }

    /**
     * true si la distancia al centro supera el radio efectivo mas el margen
     * (o la precision, si es mayor). null = sin precision fiable -> el
     * llamador decide con las redes WiFi.
     */
    fun isClearlyOutside(
            placeLat: Double,
            placeLng: Double,
            radiusM: Float,
            loc: Location
    ): Boolean? {
        // Returns null when the fix has no accuracy or its accuracy is worse than 200 m.
        if (!loc.hasAccuracy() || loc.accuracy > MAX_ACCURACY_M) return null
        val d = FloatArray(1)
        Location.distanceBetween(placeLat, placeLng, loc.latitude, loc.longitude, d)
        // Worked example: radius 100 m and accuracy 80 m give an effective radius of 150 m plus
        // max(50, 80) = 80, so the fix counts as outside only beyond 230 m.
        return d[0] > effectiveRadius(radiusM) + maxOf(MARGIN_M, loc.accuracy)
    }

    /** Fix fresco de alta precision, o null si falla, no hay permiso o pasa un minuto. */
    @SuppressLint("MissingPermission")
    private suspend fun freshLocation(ctx: Context): Location? {
        return withTimeoutOrNull(60_000) {
            // The isActive checks stop a late listener from resuming after the one-minute timeout
            // has cancelled the wait.
            suspendCancellableCoroutine<Location?> { cont ->
                try {
                    LocationServices.getFusedLocationProviderClient(ctx)
                            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                            .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
                            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                } catch (e: SecurityException) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /**
     * Si se ven las redes wifi del lugar, sigue dentro. Si no, decide el GPS;
     * sin opinion del GPS y con wifi negativo, se da por fuera.
     */
    class Worker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val app = applicationContext
            val placeId = inputData.getLong("place", -1L)
            // An unknown place or a missing id ends the job as success, so it is not retried.
            val place =
                    ParkingRepository.get(app).allPlaces().firstOrNull { it.id == placeId }
                            ?: return Result.success()
            // Ya no esta dentro (otra transicion lo cambio) -> no hay nada que confirmar.
            if (!PlaceInsideStore.isInside(app, placeId)) return Result.success()

            val wifi = WifiFingerprint.atPlace(app, placeId)
            if (wifi == true) {
                Log.i(TAG, "${place.name}: se ven sus redes wifi, sigues dentro")
                WifiFingerprint.learnNow(app, placeId)
                return Result.success()
            }

            val raw = freshLocation(app)
            val loc = raw?.let { LocationAnchor.filter(app, it) }
            val anchored = raw != null && loc != null && LocationAnchor.isAnchored(raw, loc)
            var outside = loc?.let { isClearlyOutside(place.lat, place.lng, place.radiusM, it) }
            if (anchored && outside == false) {
                // Quieto en la referencia: el GPS rebota y no distingue salir de
                // quedarse, asi que se reintenta mas tarde.
                Log.i(TAG, "${place.name}: quieto en la referencia (GPS rebotando), reviso luego")
                // runAttemptCount starts at 0, so this allows at most three retries on the linear
                // two-minute backoff; after that the job ends and the place stays marked inside.
                return if (runAttemptCount < 3) Result.retry() else Result.success()
            }
            // Sin opinion del GPS y sin sus redes wifi -> fuera.
            if (outside == null && wifi == false) outside = true

            Log.i(
                    TAG,
                    "${place.name}: wifi=$wifi fuera=$outside " +
                            "acc=${loc?.accuracy} intento=${runAttemptCount}"
            )
            return when (outside) {
                true -> {
                    PlaceInsideStore.setInside(app, placeId, false)
                    if (place.notifyOnEnter)
                            PlaceTransitionReceiver.notifyExit(app, place.name)
                    HospitalQuiet.onTransition(app, place, false)
                    Result.success()
                }
                false -> {
                    WifiFingerprint.learnNow(app, placeId)
                    Result.success()
                }
                // With no usable fix and no wifi verdict, the job retries under the same
                // three-retry cap; giving up leaves the inside state unchanged.
                null ->
                    if (runAttemptCount < 3) Result.retry()
                    else Result.success()
            }
        }
    }
}
