package com.pelrolin.cerca.family

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingDatabase
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity
import com.pelrolin.cerca.db.SharedRouteEntity
import com.pelrolin.cerca.service.ShareLocationStore

import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Compartición cifrada de tramos con los círculos. Cada tramo se cifra con una clave de
 * contenido envuelta para la clave pública de cada dispositivo del círculo; al servidor solo
 * se sube el texto cifrado.
 *
 * [decode] lee el JSON que escribe [payloadFor].
 */
object RouteShareSync {

    /** Distancia mínima (m) de un tramo para compartirlo. */
    const val MIN_DISTANCE_M = 30.0

    private const val PREFS = "cerca_route_share"
    private const val KEY_ROUTE_ID = "route_id"
    private const val KEY_RECIPIENTS_SIG = "recipients_sig"
    private const val PAGE = 200
    private const val RESYNC_DAYS = 30

    /** Encola la subida de un tramo (se envía cuando hay red). */
    fun enqueueUpload(ctx: Context, routeId: Long) {
        val req = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(workDataOf(KEY_ROUTE_ID to routeId))
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // REPLACE means that enqueueing the same route again cancels any pending upload for it.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "route_share_$routeId", ExistingWorkPolicy.REPLACE, req,
        )
    }

    /** Sincroniza los tramos nuevos de todos los círculos. */
    suspend fun syncAllCircles(ctx: Context, api: CercaApi) = withContext(Dispatchers.IO) {
        val circles = api.listCircles().getOrNull().orEmpty()
        circles.forEach { sync(ctx, it.circleId) }
    }

    /**
     * Descarga los tramos nuevos del círculo (desde el último cursor guardado), los descifra
     * y los guarda en local. Devuelve cuántos se han añadido.
     */
    suspend fun sync(ctx: Context, circleId: String): Result<Int> = withContext(Dispatchers.IO) {
        val id = CercaIdentityStore.identity.value
            ?: return@withContext Result.failure(IllegalStateException("Sin identidad"))
        val api = CercaApi(token = id.token)
        val dao = ParkingDatabase.get(ctx).sharedRouteDao()
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cursorKey = "since_$circleId"
        var since = p.getLong(cursorKey, 0L)
        var added = 0
        while (true) {
            // A failed page ends the whole sync with that error, but earlier pages stay stored and
            // counted in the saved cursor.
            val page = api.listRouteShares(circleId, since).getOrElse { return@withContext Result.failure(it) }
            val entities = page.mapNotNull { s ->
                if (s.senderDeviceId == id.deviceId) return@mapNotNull null // el mío no se "recibe"
                // A share that fails to decrypt or parse is dropped, and the cursor still moves
                // past it, so it is not fetched again.
                runCatching { decode(s, circleId, id) }.getOrNull()
            }
            if (entities.isNotEmpty()) {
                dao.upsertAll(entities)
                added += entities.size
            }
            if (page.isNotEmpty()) {
                since = page.last().createdMs
                // The cursor is saved after every page, so if a later page fails, the next sync
                // resumes after the last page already read instead of starting again from 0.
                p.edit().putLong(cursorKey, since).apply()
            }
            // A full page of PAGE items means more may follow, so the loop only stops on a short
            // page, including an empty one.
            if (page.size < PAGE) break
        }
        Result.success(added)
    }

    /** Descifra un tramo recibido y lo convierte al entity local. */
    private fun decode(s: CercaApi.RouteShare, circleId: String, id: CercaIdentityStore.Identity): SharedRouteEntity {
        val plain = CercaCrypto.decryptBlob(
            id.privateKey,
            Base64.getDecoder().decode(s.contentB64),
            s.keyEnvelope,
        )
        val j = JSONObject(plain.toString(Charsets.UTF_8))
        return SharedRouteEntity(
            shareId = s.shareId,
            circleId = circleId,
            ownerKey = s.senderUserId ?: s.senderDeviceId,
            ownerName = s.senderName,
            startMs = j.getLong("start_ms"),
            endMs = j.getLong("end_ms"),
            distanceMeters = j.optDouble("distance_m", 0.0),
            movingMs = j.optLong("moving_ms", 0L),
            steps = j.optInt("steps", 0),
            mode = j.optString("mode").ifBlank { null },
            polyline = j.getString("polyline"),
            timing = j.optJSONObject("timing")?.toString(),
            vehicle = j.optJSONObject("vehicle")?.toString(),
        )
    }

    private suspend fun payloadFor(ctx: Context, repo: ParkingRepository, route: RouteEntity): ByteArray? {
        if (route.distanceMeters < MIN_DISTANCE_M) return null
        val pts = repo.pointsFor(route.id)
        // With fewer than two points there is nothing to draw, so the route is not shared.
        if (pts.size < 2) return null
        // A route with no endMs uses the timestamp of its last point as the end.
        val end = route.endMs ?: pts.last().timestamp
        val timing = JSONObject().apply {
            // Segundos desde el inicio del tramo (nunca negativos).
            put("t", JSONArray(pts.map { ((it.timestamp - route.startMs) / 1000L).coerceAtLeast(0L) }))
            // km/h enteros (-1 = sin velocidad).
            put("sp", JSONArray(pts.map { p ->
                p.speedMs?.let { Math.round(it * 3.6f) } ?: -1 }))
            // Límites de velocidad solo si algún punto lo tiene, en km/h enteros
            // (0 = sin límite en ese punto).
            if (pts.any { it.speedLimitKmh != null }) {
                // Points without a limit are written as 0, so the array keeps the same length and
                // order as "t" and "sp".
                put("lim", JSONArray(pts.map { it.speedLimitKmh ?: 0 }))
            }
        }
        // El coche asignado al viaje (carrocería y color).
        val vehicle = TripCarAssigner.vehicleForRoute(ctx, route.id)
        // Se prueba primero con timing y, si no queda por debajo de ~350 KB, se envía sin timing.
        val full = buildPayload(timing, vehicle, route, end, pts, withTiming = true)
        // The threshold counts bytes of the UTF-8 JSON. Above it, the same payload is built again
        // without the "timing" block.
        return if (full.size < 350_000) full
        else buildPayload(timing, vehicle, route, end, pts, withTiming = false)
    }

    private fun buildPayload(
        timing: JSONObject,
        vehicle: CocheStore.Vehicle?,
        route: RouteEntity,
        end: Long,
        pts: List<RoutePointEntity>,
        withTiming: Boolean,
    ): ByteArray = JSONObject().apply {
        put("v", 2)
        if (withTiming) put("timing", timing)
        if (vehicle != null) put("vehicle", JSONObject().apply {
            put("body", vehicle.body.name.lowercase())
            put("color", vehicle.paint.name.lowercase())
        })
        put("start_ms", route.startMs)
        put("end_ms", end)
        put("distance_m", route.distanceMeters)
        put("moving_ms", route.movingMs)
        put("steps", route.steps)
        put("mode", route.mode ?: JSONObject.NULL)
        put("polyline", SharedRoutePayload.encodePolyline(pts.map { it.lat to it.lng }))
    }.toString().toByteArray(Charsets.UTF_8)

    /** shareId estable (UUIDv3) por tramo y círculo. */
    private fun shareIdFor(deviceId: String, route: RouteEntity, circleId: String): String =
        UUID.nameUUIDFromBytes(
            (deviceId + "|" + route.id + "|" + route.startMs + "|" + circleId).toByteArray(Charsets.UTF_8),
        ).toString()

    /**
     * Re-cifra los tramos cerrados de los últimos [RESYNC_DAYS] días con las claves públicas
     * de los dispositivos de cada círculo y los re-sube. Solo actúa si la firma de
     * destinatarios cambió desde la última vez; la firma se guarda solo si todo se subió bien.
     */
    suspend fun resyncIfRecipientsChanged(ctx: Context, api: CercaApi): Boolean = withContext(Dispatchers.IO) {
        if (!ShareLocationStore.isEnabled(ctx)) return@withContext true
        val id = CercaIdentityStore.identity.value ?: return@withContext true
        // Claves públicas por círculo (deviceId -> pubkey).
        val circles = api.listCircles().getOrElse { return@withContext false }
        val keysByCircle = mutableMapOf<String, Map<String, String>>()
        for (c in circles) {
            val users = api.circleUsers(c.circleId).getOrElse { return@withContext false }
            // Devices with a blank public key are left out, so they cannot decrypt the share.
            keysByCircle[c.circleId] = users.flatMap { it.devices }
                .filter { it.pubkey.isNotBlank() }.associate { it.deviceId to it.pubkey }
        }
        // The signature lists each circle id with its device ids sorted, so a different device
        // order gives the same value. Circle order follows listCircles.
        val sig = "v2|" + keysByCircle.entries.joinToString(";") { (cid, ks) ->
            cid + ":" + ks.keys.sorted().joinToString(",")
        }
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If the recipients are unchanged, nothing is re-uploaded and the result is success.
        if (p.getString(KEY_RECIPIENTS_SIG, null) == sig) return@withContext true
        val repo = ParkingRepository.get(ctx)
        val now = System.currentTimeMillis()
        // The 24L makes the product a Long: 30 * 24 * 3600 * 1000 = 2_592_000_000, which is more
        // than Int can hold.
        val routes = repo.closedRoutesInRange(now - RESYNC_DAYS * 24L * 3600 * 1000, now)
        var ok = true
        var n = 0
        routes.forEach { route ->
            val payload = payloadFor(ctx, repo, route) ?: return@forEach
            keysByCircle.forEach { (cid, keys) ->
                if (keys.isEmpty()) return@forEach
                val blob = CercaCrypto.encryptBlobForMany(keys, payload)
                val shareId = shareIdFor(id.deviceId, route, cid)
                val r = api.uploadRouteShare(
                    cid, shareId,
                    Base64.getEncoder().encodeToString(blob.ciphertext),
                    blob.keyEnvelopes,
                )
                if (r.isFailure) ok = false else n++
            }
        }
        Log.i("RouteShareSync", "Re-cifrados $n tramos (${routes.size} rutas, ${keysByCircle.size} círculos)")
        // The signature is stored only if every upload succeeded. After any failure the next call
        // re-encrypts and re-uploads everything, with the same shareIds.
        if (ok) p.edit().putString(KEY_RECIPIENTS_SIG, sig).apply()
        ok
    }

    /** Envía un tramo concreto a todos mis círculos (cifrado con sus claves públicas). */
    class UploadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            // These early exits return success because retrying would not change the outcome.
            if (!ShareLocationStore.isEnabled(ctx)) return Result.success()
            val id = CercaIdentityStore.identity.value ?: return Result.success()
            val routeId = inputData.getLong(KEY_ROUTE_ID, -1L)
            val repo = ParkingRepository.get(ctx)
            val route = repo.routeById(routeId) ?: return Result.success()
            val payload = payloadFor(ctx, repo, route) ?: return Result.success()
            val api = CercaApi(token = id.token)

            // Without the circle list nothing can be sent, so the whole run is retried.
            val circles = api.listCircles().getOrElse { return Result.retry() }
            var permanentMiss = false
            for (c in circles) {
                val users = api.circleUsers(c.circleId).getOrNull()
                if (users == null) {
                    // A circle whose users cannot be read marks the run for retry. The remaining
                    // circles are still sent.
                    permanentMiss = true
                    continue
                }
                val keys = users.flatMap { it.devices }
                    .filter { it.pubkey.isNotBlank() }
                    .associate { it.deviceId to it.pubkey }
                if (keys.isEmpty()) continue // ningún dispositivo del círculo con clave pública
                val blob = CercaCrypto.encryptBlobForMany(keys, payload)
                // shareId estable por tramo y círculo.
                val shareId = UUID.nameUUIDFromBytes(
                    (id.deviceId + "|" + routeId + "|" + route.startMs + "|" + c.circleId)
                        .toByteArray(Charsets.UTF_8),
                ).toString()
                api.uploadRouteShare(
                    c.circleId,
                    shareId,
                    Base64.getEncoder().encodeToString(blob.ciphertext),
                    blob.keyEnvelopes,
                ).onFailure { permanentMiss = true }
            }
            // runAttemptCount starts at 0, so there are at most six runs. After that the work
            // reports success and stops retrying.
            return if (permanentMiss && runAttemptCount < 5) Result.retry() else Result.success()
        }
    }
}
