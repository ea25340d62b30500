/*
 * Wraps each backend endpoint in a suspend function that builds a JSON body with obj, sends it
 * through post or raw, and maps the reply into the nested data classes. post parses the reply as a
 * JSONObject and hands it to a per-call lambda, so a required field missing under getString fails
 * the Result as a network or HTTP error does; raw returns the reply bytes unparsed. Every instance
 * shares the companion baseUrl but carries its own token. The readers str, int, long and float map
 * absent or JSON-null fields to null; list maps a missing array to an empty list.
 */
package com.pelrolin.cerca.family

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del backend propio de Cerca: JSON por HTTP con `Authorization: Bearer <token>`.
 * Cada llamada es una petición POST a [baseUrl] + ruta; cambia a IO por sí misma y devuelve un
 * [Result] (el error lleva el `message` del servidor). El servidor solo guarda y devuelve lo
 * cifrado: nunca ve claves ni texto en claro.
 */
class CercaApi(private val token: String? = null) {

    /**
     * Sent by its constant name in updateLocation and matched back by exact name in
     * circleLatestLocations. Renaming a constant therefore changes the wire value, and a name read
     * back that matches no constant becomes a null activity.
     */
    enum class Activity { Still, Walking, Vehicle, Train }

    /**
     * Built by auth. The token is required, and a reply without it fails the call. The other three
     * fields are null when the server omits them or sends JSON null.
     */
    data class Auth(val token: String, val displayName: String?, val userId: String?, val serverDeviceId: String?)
    /**
     * Built by circle. role falls back to "member" and memberCount to 0 when absent; joinCode may
     * be null.
     */
    data class CircleSummary(val circleId: String, val name: String, val role: String, val memberCount: Int, val joinCode: String?)
    data class CircleMember(val deviceId: String, val displayName: String, val pubkey: String, val role: String, val avatarUrl: String?)
    data class DeviceKey(val deviceId: String, val pubkey: String)
    /**
     * lastSeenMs is 0 when the server omits it, and devices is empty when the devices array is
     * missing.
     */
    data class CircleUser(
        val userId: String?, val displayName: String, val devices: List<DeviceKey>, val lastSeenMs: Long,
        val avatarUrl: String?, val statusMessage: String?,
    )
    data class AvatarUpload(val url: String, val updatedMs: Long)
    /**
     * One entry of LocationUpdate.trail. t is sent unchanged as the point time, and a null speed
     * is sent as JSON null.
     */
    data class TrailPoint(val lat: Double, val lng: Double, val t: Long, val speed: Float?)
    /**
     * Serialized by updateLocation. vehicleLook.first goes out as vehicleBody and second as
     * vehicleColor, and activity goes out as its constant name. Every null field is sent as an
     * explicit JSON null rather than an omitted key.
     */
    data class LocationUpdate(
        val lat: Double,
        val lng: Double,
        val horizontalAccuracy: Float?,
        val battery: Int?,
        val speedMs: Float?,
        val motionActive: Boolean,
        val bearing: Float?,
        val activity: Activity,
        val vehicleLook: Pair<String, String>? = null,
        val trail: List<TrailPoint> = emptyList(),
        val charging: Boolean? = null,
        val reason: String? = null,
        val observedAt: Long? = null,
    )
    /**
     * Parsed in circleLatestLocations. ageSeconds is 0 and isMoving is false when absent. The
     * nullable fields are null when absent or JSON null, and activity is null for a name that
     * matches no Activity constant.
     */
    data class MemberLocation(
        val deviceId: String, val displayName: String, val lat: Double, val lng: Double,
        val batteryPct: Int?, val ageSeconds: Int, val updatedMs: Long?, val isMoving: Boolean,
        val stationarySeconds: Int?, val speedMs: Float?, val activity: Activity?, val bearing: Float?,
    )
    data class InboxMessage(val messageId: String, val senderDeviceId: String, val ciphertextEnvelope: String, val createdMs: Long)
    data class PendingRing(val fromDeviceId: String, val fromDisplayName: String, val createdMs: Long)
    /** Respuesta tal cual llega (JSON de momentos o bytes de una foto cifrada). */
    class Raw(val bytes: ByteArray) { val payloadUtf8: String get() = String(bytes, Charsets.UTF_8) }
    /**
     * Read back from routes/list with one keyEnvelope string per share, whereas uploadRouteShare
     * sends a map of envelopes.
     */
    data class RouteShare(
        val shareId: String, val senderDeviceId: String, val senderUserId: String?, val senderName: String,
        val contentB64: String, val keyEnvelope: String, val createdMs: Long,
    )
    data class VaultState(val status: String, val envelope: String?)
    data class VaultPendingDevice(val deviceId: String, val pubkey: String, val label: String, val createdMs: Long)
    /**
     * Used in both directions. vaultPutItems sends each field, with a null content as JSON null,
     * and vaultGetItems reads deleted as false when absent.
     */
    data class VaultItem(val itemId: String, val kind: String, val content: String?, val deleted: Boolean, val updatedMs: Long)
    /**
     * cursor is the value to pass to the next vaultGetItems call; more is false when the server
     * omits it.
     */
    data class VaultPage(val items: List<VaultItem>, val cursor: Long, val more: Boolean)
    /**
     * Parsed from snake_case keys, unlike the other types. body and color are empty strings when
     * absent, and delivered is false.
     */
    data class FamilyCar(
        val vehicleId: String, val nick: String, val assignedName: String?, val assignedUserId: String?,
        val delivered: Boolean, val body: String, val color: String,
    )
    /**
     * place and steps are 0 when the server omits them.
     */
    data class PodiumEntry(val place: Int, val displayName: String, val deviceId: String, val steps: Long)
    /**
     * myLastPosition and myLastSteps are null when absent or JSON null. Both lists are empty when
     * their arrays are missing.
     */
    data class FitnessMedals(val week: List<PodiumEntry>, val lastPodium: List<PodiumEntry>, val myLastPosition: Int?, val myLastSteps: Long?)
    /** A steps challenge: dates are "yyyy-MM-dd"; progress holds each member's steps in it, most first. */
    data class Challenge(
        val challengeId: String, val title: String, val goalSteps: Long, val startDate: String, val endDate: String,
        val createdBy: String, val progress: List<PodiumEntry>, val winner: String?,
    )

    // ── identidad y cuenta ───────────────────────────────────

    suspend fun registerDevice(deviceId: String, displayName: String, pubkeyB64: String, version: String? = null): Result<String> =
        post("device/register", obj("deviceId" to deviceId, "displayName" to displayName, "pubkey" to pubkeyB64, "version" to version)) {
            // The reply token is required, so a reply without it fails the Result. A null version
            // is sent as JSON null.
            it.getString("token")
        }

    /**
     * Both auth calls parse the reply through auth, so a missing token fails them.
     */
    suspend fun authRegister(email: String, password: String, displayName: String, deviceId: String, publicKey: String): Result<Auth> =
        post("auth/register", obj("email" to email, "password" to password, "displayName" to displayName,
            "deviceId" to deviceId, "pubkey" to publicKey), ::auth)

    suspend fun authLogin(email: String, password: String, deviceId: String, publicKey: String): Result<Auth> =
        post("auth/login", obj("email" to email, "password" to password, "deviceId" to deviceId, "pubkey" to publicKey), ::auth)

    /**
     * Returns the userId, or null when the reply has none.
     */
    suspend fun authCompleteProfile(email: String, password: String): Result<String?> =
        post("auth/complete", obj("email" to email, "password" to password)) { it.str("userId") }

    suspend fun authForgotPassword(email: String): Result<Unit> = post("auth/forgot", obj("email" to email)) {}

    /**
     * Sends an empty JSON object as the body, because post defaults body to JSONObject().
     */
    suspend fun authLogout(): Result<Unit> = post("auth/logout") {}

    suspend fun updateFcmToken(fcmToken: String): Result<Unit> = post("device/fcm", obj("fcmToken" to fcmToken)) {}

    suspend fun updateChatChannelId(channelId: String): Result<Unit> = post("device/chat-channel", obj("channelId" to channelId)) {}

    /**
     * A null status is sent as an explicit JSON null.
     */
    suspend fun updateStatus(status: String?): Result<Unit> = post("me/status", obj("status" to status)) {}

    /**
     * The image bytes travel as Base64 inside the JSON body.
     */
    suspend fun uploadAvatar(jpeg: ByteArray): Result<AvatarUpload> =
        post("me/avatar", obj("data" to CercaCrypto.toB64(jpeg))) { AvatarUpload(it.getString("url"), it.getLong("updatedMs")) }

    // ── círculos ─────────────────────────────────────────────

    suspend fun listCircles(): Result<List<CircleSummary>> = post("circles/list") { it.list("circles", ::circle) }

    /** Como [listCircles], pero lanza la excepción en vez de devolverla. */
    suspend fun listMyCircles(): List<CircleSummary> = listCircles().getOrThrow()

    /**
     * Returns circleId first and joinCode second; both are required in the reply.
     */
    suspend fun createCircle(name: String): Result<Pair<String, String>> =
        post("circles/create", obj("name" to name)) { it.getString("circleId") to it.getString("joinCode") }

    suspend fun joinCircle(code: String): Result<CircleSummary> = post("circles/join", obj("code" to code), ::circle)

    suspend fun renameCircle(circleId: String, name: String): Result<Unit> =
        post("circles/rename", obj("circleId" to circleId, "name" to name)) {}

    suspend fun leaveCircle(circleId: String): Result<Unit> = post("circles/leave", obj("circleId" to circleId)) {}

    suspend fun circleMembers(circleId: String): Result<List<CircleMember>> =
        post("circles/members", obj("circleId" to circleId)) {
            // Every field except avatarUrl is required, so one incomplete member fails the whole
            // list.
            it.list("members") { m ->
                CircleMember(m.getString("deviceId"), m.getString("displayName"), m.getString("pubkey"),
                    m.getString("role"), m.str("avatarUrl"))
            }
        }

    suspend fun circleUsers(circleId: String): Result<List<CircleUser>> =
        post("circles/users", obj("circleId" to circleId)) {
            // lastSeenMs uses optLong, so a missing value reads as 0 rather than failing the call.
            it.list("users") { u ->
                CircleUser(u.str("userId"), u.getString("displayName"),
                    u.list("devices") { d -> DeviceKey(d.getString("deviceId"), d.getString("pubkey")) },
                    u.optLong("lastSeenMs"), u.str("avatarUrl"), u.str("statusMessage"))
            }
        }

    /** Como [circleUsers], pero lanza la excepción en vez de devolverla. */
    suspend fun fetchUsers(circleId: String): List<CircleUser> = circleUsers(circleId).getOrThrow()

    // ── ubicaciones ──────────────────────────────────────────

    suspend fun updateLocation(u: LocationUpdate): Result<Unit> = post("location/update", obj(
        "lat" to u.lat, "lng" to u.lng, "accuracy" to u.horizontalAccuracy, "battery" to u.battery,
        "speedMs" to u.speedMs, "motionActive" to u.motionActive, "bearing" to u.bearing, "activity" to u.activity.name,
        "vehicleBody" to u.vehicleLook?.first, "vehicleColor" to u.vehicleLook?.second,
        "trail" to JSONArray(u.trail.map { obj("lat" to it.lat, "lng" to it.lng, "t" to it.t, "speed" to it.speed) }),
        "charging" to u.charging, "reason" to u.reason, "observedAt" to u.observedAt,
    )) {}

    suspend fun circleLatestLocations(circleId: String): Result<List<MemberLocation>> =
        post("circles/locations", obj("circleId" to circleId)) {
            // Nullable fields go through the str, int, long and float readers. deviceId,
            // displayName, lat and lng are required, and a missing one fails the whole call.
            it.list("locations") { m ->
                MemberLocation(m.getString("deviceId"), m.getString("displayName"), m.getDouble("lat"), m.getDouble("lng"),
                    m.int("batteryPct"), m.optInt("ageSeconds"), m.long("updatedMs"), m.optBoolean("isMoving"),
                    m.int("stationarySeconds"), m.float("speedMs"),
                    m.str("activity")?.let { a -> Activity.values().firstOrNull { it.name == a } }, m.float("bearing"))
            }
        }

    /** Como [circleLatestLocations], pero lanza la excepción en vez de devolverla. */
    suspend fun fetchCircleLocations(circleId: String): List<MemberLocation> = circleLatestLocations(circleId).getOrThrow()

    // ── chat ─────────────────────────────────────────────────

    suspend fun sendMessage(messageId: String, circleId: String, recipientDeviceId: String, envelope: String): Result<Unit> =
        post("chat/send", obj("messageId" to messageId, "circleId" to circleId,
            "recipientDeviceId" to recipientDeviceId, "envelope" to envelope)) {}

    /**
     * since is sent unchanged. Each message carries its envelope as an opaque string for the
     * caller to open.
     */
    suspend fun inbox(since: Long): Result<List<InboxMessage>> = post("chat/inbox", obj("since" to since)) {
        it.list("messages") { m ->
            InboxMessage(m.getString("messageId"), m.getString("senderDeviceId"), m.getString("envelope"), m.getLong("createdMs"))
        }
    }

    /**
     * An empty list still makes a request, with an empty ids array.
     */
    suspend fun ackMessages(ids: List<String>): Result<Unit> = post("chat/ack", obj("ids" to JSONArray(ids))) {}

    /**
     * Returns the mediaId from the reply; the bytes are Base64-encoded inside the JSON body.
     */
    suspend fun uploadMedia(ciphertext: ByteArray, mime: String): Result<String> =
        post("media/upload", obj("data" to CercaCrypto.toB64(ciphertext), "mime" to mime)) { it.getString("mediaId") }

    /**
     * Decodes the Base64 data field, and malformed Base64 fails the Result.
     */
    suspend fun downloadMedia(mediaId: String): Result<ByteArray> =
        post("media/get", obj("mediaId" to mediaId)) { CercaCrypto.fromB64(it.getString("data")) }

    // ── avisos, timbre, SOS ──────────────────────────────────

    suspend fun ringSend(circleId: String, deviceId: String): Result<Unit> =
        post("ring/send", obj("circleId" to circleId, "deviceId" to deviceId)) {}

    suspend fun ringPending(): Result<List<PendingRing>> = post("ring/pending") {
        // All three fields are required for each ring.
        it.list("rings") { r -> PendingRing(r.getString("fromDeviceId"), r.getString("fromDisplayName"), r.getLong("createdMs")) }
    }

    /** Avísame cuando llegue; true si el miembro ya está allí. */
    suspend fun arriveCreate(memberDeviceId: String, lat: Double, lng: Double, radiusM: Double, placeName: String): Result<Boolean> =
        post("arrive/create", obj("deviceId" to memberDeviceId, "lat" to lat, "lng" to lng, "radiusM" to radiusM,
            "placeName" to placeName)) { it.optBoolean("alreadyThere") }

    /**
     * Hands back the places array unparsed; a reply without it fails the Result.
     */
    suspend fun sharedPlaces(circleId: String): Result<JSONArray> =
        post("circles/places", obj("circleId" to circleId)) { it.getJSONArray("places") }

    /**
     * Returns the count from the reply, or 0 when it is absent.
     */
    suspend fun syncMemberWatches(watches: JSONArray): Result<Int> =
        post("watches/sync", obj("watches" to watches)) { it.optInt("count") }

    /** Devuelve hasta cuándo (epoch ms) está activo el aviso. */
    suspend fun sosStart(lat: Double?, lng: Double?, reason: String, battery: Int?): Result<Long> =
        post("sos/start", obj("lat" to lat, "lng" to lng, "reason" to reason, "battery" to battery)) { it.getLong("untilMs") }

    suspend fun sosStop(): Result<Unit> = post("sos/stop") {}

    // ── momentos ─────────────────────────────────────────────

    suspend fun gallery(circleId: String, beforeMs: Long = 0L): Result<Raw> =
        raw("moments/gallery", obj("circleId" to circleId, "beforeMs" to beforeMs))

    suspend fun publishMoment(circleId: String, momentId: String, photos: Int, innerPayload: String): Result<Unit> =
        post("moments/publish", obj("circleId" to circleId, "momentId" to momentId, "photos" to photos,
            "innerPayload" to innerPayload)) {}

    /**
     * thumb selects the thumbnail slot for the same momentId and idx. getMomentPhoto and
     * deletePhoto take the same three keys.
     */
    suspend fun uploadPhoto(momentId: String, idx: Int, bytes: ByteArray, thumb: Boolean = false): Result<Unit> =
        post("moments/photo/upload", obj("momentId" to momentId, "idx" to idx, "thumb" to thumb,
            "data" to CercaCrypto.toB64(bytes))) {}

    suspend fun getMomentPhoto(momentId: String, idx: Int, thumb: Boolean): Result<Raw> =
        post("moments/photo/get", obj("momentId" to momentId, "idx" to idx, "thumb" to thumb)) {
            // Wrapped in Raw so the decoded photo bytes share a type with the raw JSON replies.
            Raw(CercaCrypto.fromB64(it.getString("data")))
        }

    suspend fun deletePhoto(momentId: String, idx: Int, thumb: Boolean = false): Result<Unit> =
        post("moments/photo/delete", obj("momentId" to momentId, "idx" to idx, "thumb" to thumb)) {}

    /**
     * The comment and like calls return Raw, whose payloadUtf8 holds the reply JSON text for the
     * caller to parse.
     */
    suspend fun listComments(momentId: String): Result<Raw> = raw("moments/comments", obj("momentId" to momentId))

    /**
     * ct is encoded to Base64 before it is sent.
     */
    suspend fun addComment(momentId: String, authorDeviceId: String, senderName: String, ct: ByteArray, fingerprint: String): Result<Raw> =
        raw("moments/comments/add", obj("momentId" to momentId, "authorDeviceId" to authorDeviceId,
            "senderName" to senderName, "ct" to CercaCrypto.toB64(ct), "fingerprint" to fingerprint))

    /**
     * commentId is sent as a JSON number.
     */
    suspend fun deleteComment(momentId: String, commentId: Long, deviceId: String): Result<Raw> =
        raw("moments/comments/delete", obj("momentId" to momentId, "commentId" to commentId, "deviceId" to deviceId))

    /**
     * on is sent as a JSON boolean.
     */
    suspend fun likeMoment(momentId: String, authorDeviceId: String, senderName: String, on: Boolean, fingerprint: String): Result<Raw> =
        raw("moments/like", obj("momentId" to momentId, "authorDeviceId" to authorDeviceId, "senderName" to senderName,
            "on" to on, "fingerprint" to fingerprint))

    suspend fun purgeComments(momentId: String, authorDeviceId: String): Result<Raw> =
        raw("moments/comments/purge", obj("momentId" to momentId, "authorDeviceId" to authorDeviceId))

    // ── tramos compartidos ───────────────────────────────────

    suspend fun uploadRouteShare(circleId: String, shareId: String, contentB64: String, keyEnvelopes: Map<String, String>): Result<Unit> =
        post("routes/upload", obj("circleId" to circleId, "shareId" to shareId, "contentB64" to contentB64,
            "keyEnvelopes" to JSONObject(keyEnvelopes))) {}

    /** Tramos del círculo creados después de [since], en orden, de 200 en 200. */
    suspend fun listRouteShares(circleId: String, since: Long): Result<List<RouteShare>> =
        post("routes/list", obj("circleId" to circleId, "since" to since)) {
            // senderUserId is the only optional field, so any other missing field fails the whole
            // list.
            it.list("shares") { s ->
                RouteShare(s.getString("shareId"), s.getString("senderDeviceId"), s.str("senderUserId"),
                    s.getString("senderName"), s.getString("contentB64"), s.getString("keyEnvelope"), s.getLong("createdMs"))
            }
        }

    // ── vault ────────────────────────────────────────────────

    suspend fun vaultState(): Result<VaultState> = post("vault/state") { VaultState(it.getString("status"), it.str("envelope")) }

    suspend fun vaultInit(envelope: String): Result<Unit> = post("vault/init", obj("envelope" to envelope)) {}

    suspend fun vaultPending(): Result<List<VaultPendingDevice>> = post("vault/pending") {
        it.list("devices") { d ->
            VaultPendingDevice(d.getString("deviceId"), d.getString("pubkey"), d.getString("label"), d.getLong("createdMs"))
        }
    }

    suspend fun vaultGrant(deviceId: String, envelope: String): Result<Unit> =
        post("vault/grant", obj("deviceId" to deviceId, "envelope" to envelope)) {}

    suspend fun vaultDeny(deviceId: String): Result<Unit> = post("vault/deny", obj("deviceId" to deviceId)) {}

    /**
     * Each item becomes one object in a single items array, so the whole batch goes in one
     * request.
     */
    suspend fun vaultPutItems(items: List<VaultItem>): Result<Unit> = post("vault/items/put", obj("items" to JSONArray(items.map {
        obj("itemId" to it.itemId, "kind" to it.kind, "content" to it.content, "deleted" to it.deleted, "updatedMs" to it.updatedMs)
    }))) {}

    /** Cambios posteriores a [cursor]. */
    suspend fun vaultGetItems(cursor: Long): Result<VaultPage> = post("vault/items/get", obj("cursor" to cursor)) {
        // Items, cursor and more all come from one reply. cursor is required, so a reply without
        // it fails the page.
        VaultPage(it.list("items") { i ->
            VaultItem(i.getString("itemId"), i.getString("kind"), i.str("content"), i.optBoolean("deleted"), i.getLong("updatedMs"))
        }, it.getLong("cursor"), it.optBoolean("more"))
    }

    /**
     * Returns the blobId from the reply, which is the id that vaultBlobGet and vaultBlobDelete
     * take.
     */
    suspend fun vaultBlobPut(bytes: ByteArray): Result<String> =
        post("vault/blob/put", obj("data" to CercaCrypto.toB64(bytes))) { it.getString("blobId") }

    /** Bytes sellados del blob; lanza si falla. */
    suspend fun vaultBlobGet(blobId: String): ByteArray =
        post("vault/blob/get", obj("blobId" to blobId)) { CercaCrypto.fromB64(it.getString("data")) }.getOrThrow()

    suspend fun vaultBlobDelete(blobId: String): Result<Unit> = post("vault/blob/delete", obj("blobId" to blobId)) {}

    // ── vuelos, pasos, coches ────────────────────────────────

    suspend fun myFlightDates(circleId: String): Result<List<String>> =
        post("flights/dates", obj("circleId" to circleId)) { o -> o.getJSONArray("dates").let { a -> (0 until a.length()).map(a::getString) } }

    suspend fun fitnessMedals(circleId: String): Result<FitnessMedals> = post("fitness/medals", obj("circleId" to circleId)) {
        // One parser is shared by both podium lists, so week and lastPodium entries get the same
        // defaults.
        val entry = { e: JSONObject -> PodiumEntry(e.optInt("place"), e.getString("displayName"), e.getString("deviceId"), e.optLong("steps")) }
        FitnessMedals(it.list("week", entry), it.list("lastPodium", entry), it.int("myLastPosition"), it.long("myLastSteps"))
    }

    /**
     * date is sent as given; Challenge documents the yyyy-MM-dd form for challenge dates.
     */
    suspend fun uploadFitnessDay(date: String, steps: Long): Result<Unit> =
        post("fitness/day", obj("date" to date, "steps" to steps)) {}

    suspend fun fitnessChallenges(circleId: String): Result<List<Challenge>> =
        post("fitness/challenges", obj("circleId" to circleId)) {
            // progress entries use the same field defaults as in fitnessMedals, and winner is null
            // when absent.
            it.list("challenges") { c ->
                Challenge(c.getString("challengeId"), c.getString("title"), c.getLong("goalSteps"), c.getString("startDate"),
                    c.getString("endDate"), c.getString("createdBy"),
                    c.list("progress") { e -> PodiumEntry(e.optInt("place"), e.getString("displayName"), e.getString("deviceId"), e.optLong("steps")) },
                    c.str("winner"))
            }
        }

    suspend fun createChallenge(circleId: String, title: String, goalSteps: Long, startDate: String, endDate: String): Result<Unit> =
        post("fitness/challenges/create", obj("circleId" to circleId, "title" to title, "goalSteps" to goalSteps,
            "startDate" to startDate, "endDate" to endDate)) {}

    suspend fun deleteChallenge(circleId: String, challengeId: String): Result<Unit> =
        post("fitness/challenges/delete", obj("circleId" to circleId, "challengeId" to challengeId)) {}

    /**
     * Returns the cars paired with canEdit, which is false when the reply omits it.
     */
    suspend fun circleVehicles(circleId: String): Result<Pair<List<FamilyCar>, Boolean>> =
        post("vehicles/list", obj("circleId" to circleId)) {
            it.list("vehicles") { v ->
                FamilyCar(v.getString("vehicle_id"), v.getString("nick"), v.str("assigned_name"), v.str("assigned_user_id"),
                    v.optBoolean("delivered"), v.optString("body"), v.optString("color"))
            } to it.optBoolean("canEdit")
        }

    /**
     * The body is copied through toString and reparsed before circleId is put, so the caller's
     * object is left unchanged. Any circleId already in body is overwritten.
     */
    suspend fun saveCircleVehicle(circleId: String, body: JSONObject): Result<Unit> =
        post("vehicles/save", JSONObject(body.toString()).put("circleId", circleId)) {}

    // ── transporte ───────────────────────────────────────────

    private suspend fun raw(path: String, body: JSONObject): Result<Raw> =
        withContext(Dispatchers.IO) { runCatching { Raw(request(path, body).toByteArray(Charsets.UTF_8)) } }

    /**
     * runCatching turns any thrown exception into a failed Result, whether it comes from the
     * connection, an HTTP error status or the parse lambda. withContext moves the blocking I/O off
     * the caller's dispatcher.
     */
    private suspend fun <T> post(path: String, body: JSONObject = JSONObject(), parse: (JSONObject) -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { parse(JSONObject(request(path, body))) } }

    private fun request(path: String, body: JSONObject): String {
        // baseUrl and path are joined as plain strings, so baseUrl has to end with a slash; the
        // paths above start without one.
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            // Connecting waits up to 10 seconds and reading up to 30.
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // No Authorization header is sent when the token is null or blank, as for a client
            // built before registration or login.
            if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            // The body has to be written before responseCode is read, because HttpURLConnection
            // does not accept output once the response has been requested.
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // A 2xx reply is read from inputStream and any other reply from errorStream. A null
            // errorStream or an empty body gives an empty string.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Example: a 403 with {"message":"..."} fails with that message. A 500 whose body is
            // not JSON, or whose message is blank, fails with "Error del servidor (500)".
            if (code !in 200..299) {
                val msg = runCatching { JSONObject(text).optString("message") }.getOrNull()
                throw IllegalStateException(msg?.ifBlank { null } ?: "Error del servidor ($code)")
            }
            // The successful text is returned unparsed. An empty 2xx body makes post fail when
            // parsing the JSONObject, but gives raw an empty Raw.
            return text
        } finally {
            // disconnect runs both on success and on every thrown error.
            c.disconnect()
        }
    }

    /**
     * Only token is required; the other fields go through str and may be null.
     */
    private fun auth(o: JSONObject) = Auth(o.getString("token"), o.str("displayName"), o.str("userId"), o.str("serverDeviceId"))

    /**
     * role defaults to "member" and memberCount to 0; circleId and name are required.
     */
    private fun circle(o: JSONObject) =
        CircleSummary(o.getString("circleId"), o.getString("name"), o.optString("role", "member"), o.optInt("memberCount"), o.str("joinCode"))

    /**
     * Holds the state shared by every CercaApi instance, plus the JSON helpers used by the
     * endpoint methods.
     */
    companion object {
        /**
         * Raíz de la API (también la del lector RSS, en `rss/`). Es un ajuste: la propiedad del
         * sistema `cerca.api` o una asignación la apunta a otro servidor.
         */
        @JvmStatic
        var baseUrl: String = System.getProperty("cerca.api") ?: "https://cerca.example/cerca/api/"

        /** Los miembros del círculo para mostrar: los demás primero, por nombre, y yo al final. */
        fun enElCirculo(list: List<MemberLocation>, myDeviceId: String): List<MemberLocation> =
            list.sortedWith(compareBy(com.pelrolin.cerca.ui.othersFirstKey(myDeviceId), com.pelrolin.cerca.ui.memberNameSortKey))

        // Nulls are stored as JSONObject.NULL because org.json's put with a null value removes the
        // key. This way every named field is sent, as null when unset.
        private fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
            JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

        // isNull is true both for a missing key and for JSON null. Without this check, optString
        // would return the text "null" for a JSON null and an empty string for a missing key.
        private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
        // Without the isNull check, optInt would turn a missing or null field into 0 and hide the
        // absence.
        private fun JSONObject.int(k: String): Int? = if (isNull(k)) null else optInt(k)
        // Same rule as int, applied to Long.
        private fun JSONObject.long(k: String): Long? = if (isNull(k)) null else optLong(k)
        // Reads the value as a Double and narrows it to Float. The isNull check guards against
        // optDouble returning NaN for a missing field.
        private fun JSONObject.float(k: String): Float? = if (isNull(k)) null else optDouble(k).toFloat()
        // A missing or non-array field gives an empty list. An element that is not an object
        // throws from getJSONObject and fails the enclosing call.
        private fun <T> JSONObject.list(k: String, f: (JSONObject) -> T): List<T> =
            optJSONArray(k)?.let { a -> (0 until a.length()).map { f(a.getJSONObject(it)) } }.orEmpty()
    }
}
