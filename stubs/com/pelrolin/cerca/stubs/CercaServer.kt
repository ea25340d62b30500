/*
 * Every request goes through serve under one lock on this instance, which addPlace also takes. A
 * GET under the avatars path returns the stored bytes. Any other request must be a POST under the
 * API prefix: its JSON body is parsed, the Bearer token finds the calling device, and handle
 * dispatches on the rest of the path. Registration and login calls run first, without a session;
 * every other call needs a caller. A Fail keeps its status code, and any other exception becomes a
 * 400 with its message. Location updates also fill trails, arrivals and pushes, which are public
 * fields.
 */
package com.pelrolin.cerca.stubs

// STAND-IN for Cerca's own backend (the API that family.CercaApi calls, and the avatar files host).
// The real server cannot be had; this one stores and answers every call in memory on 127.0.0.1:
// devices and tokens, users, circles with join codes and roles, locations and trails, chat inboxes,
// media, moments with photos, comments and likes, route shares, the per-user vault with device
// grants, rings, SOS, arrival watches, member watches, family cars, flight dates, daily steps with their medals and challenges.
// Circle places are added by a run (addPlace); the app only reads them. The member watches that watches/sync sends are
// evaluated on each location/update of the watched member, as the real server does, and the pushes it would send are
// kept in [pushes]. A watch, as this stand-in reads it: {"key", "kind": "place"|"battery", "member": device id,
// "place": a circle place's place_id or name, "state": "enter"|"exit" (none: both), "threshold": battery % (20)}.
// It never decrypts anything: envelopes, ciphertexts and payloads are stored and returned as given.
// Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pelrolin.cerca.stubs.CercaServer [-Dexec.args=PORT]

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CercaServer(port: Int = 0, private val avatarBase: String = "https://files.example/cerca/uploads/avatars/") {

    class Fail(val code: Int, msg: String) : Exception(msg)

    class Device(val id: String, var token: String, var name: String, var pubkey: String) {
        var userId: String? = null; var fcm: String? = null; var version: String? = null; var chatChannel: String? = null
        var lastSeenMs = 0L; var watches = JSONArray()
    }
    class User(val id: String, val email: String, var salt: String, var hash: String, var name: String)
    class Circle(val id: String, var name: String, val code: String) { val members = LinkedHashMap<String, String>(); val places = ArrayList<JSONObject>() }
    class Loc(val o: JSONObject, val updatedMs: Long, val stationarySince: Long?)
    class Msg(val id: String, val sender: String, val envelope: String, val createdMs: Long)
    class Moment(val circleId: String, val sender: Device, val senderName: String, val ts: Long, val photos: Int, val inner: String) {
        val likes = LinkedHashMap<String, String>(); val comments = ArrayList<JSONObject>()
    }
    class Share(val sender: Device, val senderName: String, val content: String, val envelopes: JSONObject, val createdMs: Long)
    class Vault { val grants = HashMap<String, String>(); val pending = LinkedHashMap<String, JSONObject>(); val denied = HashSet<String>()
        val items = HashMap<String, JSONObject>(); var seq = 0L; val blobs = HashMap<String, ByteArray>() }
    class Watch(val watcher: String, val lat: Double, val lng: Double, val radius: Double, val place: String)

    private val random = SecureRandom()
    private val devices = HashMap<String, Device>()
    private val users = HashMap<String, User>()
    private val circles = LinkedHashMap<String, Circle>()
    private val status = HashMap<String, String>()
    private val avatars = HashMap<String, Pair<ByteArray, Long>>()
    private val latest = HashMap<String, Loc>()
    /** Recent trail points per device (capped). */
    val trails = HashMap<String, ArrayList<JSONObject>>()
    private val inboxes = HashMap<String, ArrayList<Msg>>()
    private val media = HashMap<String, ByteArray>()
    private val moments = LinkedHashMap<String, Moment>()
    private val photos = HashMap<String, ByteArray>()
    private val shares = HashMap<String, LinkedHashMap<String, Share>>()
    private val vaults = HashMap<String, Vault>()
    private val rings = HashMap<String, ArrayList<JSONObject>>()
    /** Active SOS per device: until, lat, lng, reason, battery. */
    val sos = HashMap<String, JSONObject>()
    private val arriveWatches = HashMap<String, ArrayList<Watch>>()
    /** Arrivals that fired ("member_arrived" pushes the real server would send), in order. */
    val arrivals = ArrayList<JSONObject>()
    /** Member watch pushes that fired ("member_place", "member_battery"), in order: watcher, kind and the push data. */
    val pushes = ArrayList<JSONObject>()
    private val batteries = HashMap<String, Int>()
    private val vehicles = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val flightDates = HashMap<String, java.util.TreeSet<String>>()
    /** Steps challenges per circle id, by challenge id. */
    private val challenges = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val steps = HashMap<String, HashMap<String, Long>>()
    /** Password reset requests (the mails the real server would send). */
    val resetMails = ArrayList<String>()
    private var clock = 0L
    private var commentSeq = 0L

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    val apiUrl: String get() = "http://127.0.0.1:$port/cerca/api/"

    fun start(): CercaServer { http.createContext("/") { serve(it) }; http.start(); return this }
    fun stop() = http.stop(0)
    /** Serves [prefix] with another stand-in on the same root (e.g. the Lector RSS API). */
    fun mount(prefix: String, handler: com.sun.net.httpserver.HttpHandler): CercaServer { http.createContext(prefix, handler); return this }
    /** Adds a place to a circle (the service's own side does this, not the app); returns its id. */
    @Synchronized fun addPlace(circleId: String, name: String, lat: Double, lng: Double, radiusM: Int): String {
        val id = UUID.randomUUID().toString()
        circles.getValue(circleId).places += JSONObject().put("place_id", id).put("name", name).put("lat", lat).put("lng", lng).put("radius_m", radiusM)
        return id
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        var code = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            synchronized(this) {
                if (ex.requestMethod == "GET" && path.startsWith("/cerca/uploads/avatars/")) {
                    type = "image/jpeg"
                    avatars[path.substringAfterLast('/').removeSuffix(".jpg")]?.first ?: throw Fail(404, "No existe")
                } else {
                    if (!path.startsWith("/cerca/api/") || ex.requestMethod != "POST") throw Fail(404, "No existe")
                    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
                    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    val caller = devices.values.firstOrNull { it.token == token }?.also { it.lastSeenMs = System.currentTimeMillis() }
                    handle(path.removePrefix("/cerca/api/"), body, caller).toString().toByteArray()
                }
            }
        } catch (e: Fail) {
            code = e.code; JSONObject().put("message", e.message).toString().toByteArray()
        } catch (e: Exception) {
            code = 400; JSONObject().put("message", "Petición no válida: ${e.message}").toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    // ── helpers ──────────────────────────────────────────────

    /** Strictly increasing server time, so "since" cursors never skip equal timestamps. */
    private fun tick(): Long { clock = maxOf(clock + 1, System.currentTimeMillis()); return clock }
    private fun newToken() = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    private fun hash(salt: String, pw: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun joinCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) { val c = (1..6).map { abc[random.nextInt(abc.length)] }.joinToString(""); if (circles.values.none { it.code == c }) return c }
    }
    /** A circle member is a user, or a device without an account. */
    private fun key(d: Device) = d.userId ?: d.id
    private fun devicesOf(key: String) = devices.values.filter { it.userId == key || (it.userId == null && it.id == key) }
    private fun nameOf(d: Device) = d.userId?.let { users[it]?.name } ?: d.name
    private fun avatarUrl(key: String) = avatars[key]?.let { "$avatarBase$key.jpg?t=${it.second}" }
    private fun circleOf(me: Device, id: String) =
        circles[id]?.takeIf { key(me) in it.members } ?: throw Fail(403, "No perteneces a ese círculo")
    private fun shareCircle(a: Device, b: Device) = circles.values.any { key(a) in it.members && key(b) in it.members }
    private fun user(me: Device) = me.userId ?: throw Fail(403, "Solo con cuenta")
    private fun b64(o: JSONObject, k: String): ByteArray = Base64.getDecoder().decode(o.getString(k))
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun ok() = JSONObject().put("ok", true)
    private fun JSONObject.strOrNull(k: String) = if (isNull(k)) null else optString(k).ifBlank { null }

    /** Binds a device to a user; its circle memberships move to the user. */
    private fun bind(d: Device, u: User) {
        d.userId = u.id; d.name = u.name
        for (c in circles.values) c.members.remove(d.id)?.let { role -> if (c.members[u.id] != "owner") c.members[u.id] = role }
        avatars.remove(d.id)?.let { if (u.id !in avatars) avatars[u.id] = it }
    }

    private fun session(body: JSONObject, u: User): JSONObject {
        val id = body.getString("deviceId")
        val d = devices.getOrPut(id) { Device(id, newToken(), u.name, body.getString("pubkey")) }
        d.pubkey = body.getString("pubkey"); d.token = newToken()
        bind(d, u)
        return JSONObject().put("token", d.token).put("displayName", u.name).put("userId", u.id).put("serverDeviceId", d.id)
    }

    private fun distanceM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6_371_000.0; val dLat = Math.toRadians(bLat - aLat); val dLng = Math.toRadians(bLng - aLng)
        val h = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.sin(dLng / 2).let { it * it }
        return 2 * r * Math.asin(Math.sqrt(h))
    }

    // ── operations ───────────────────────────────────────────

    private fun handle(op: String, b: JSONObject, caller: Device?): Any {
        when (op) {
            "device/register" -> {
                val id = b.getString("deviceId")
                val d = devices[id]?.takeIf { it === caller } ?: devices[id]?.let { throw Fail(409, "Ese dispositivo ya está registrado") }
                    ?: Device(id, newToken(), b.getString("displayName"), b.getString("pubkey")).also { devices[id] = it }
                d.name = b.getString("displayName"); d.pubkey = b.getString("pubkey"); d.version = b.strOrNull("version")
                return JSONObject().put("token", d.token)
            }
            "auth/register" -> {
                val email = b.getString("email").trim().lowercase()
                if (users.values.any { it.email == email }) throw Fail(409, "Ese email ya tiene cuenta")
                val salt = newToken()
                val u = User(UUID.randomUUID().toString(), email, salt, hash(salt, b.getString("password")), b.getString("displayName"))
                users[u.id] = u
                return session(b, u)
            }
            "auth/login" -> {
                val email = b.getString("email").trim().lowercase()
                val u = users.values.firstOrNull { it.email == email && it.hash == hash(it.salt, b.getString("password")) }
                    ?: throw Fail(401, "Email o contraseña incorrectos")
                return session(b, u)
            }
            "auth/forgot" -> { b.getString("email").trim().lowercase().let { e -> if (users.values.any { it.email == e }) resetMails += e }; return ok() }
        }
        val me = caller ?: throw Fail(401, "Sesión no válida")
        when (op) {
            "auth/complete" -> {
                if (me.userId != null) throw Fail(409, "Ya tienes cuenta")
                val email = b.getString("email").trim().lowercase()
                if (users.values.any { it.email == email }) throw Fail(409, "Ese email ya tiene cuenta")
                val salt = newToken()
                val u = User(UUID.randomUUID().toString(), email, salt, hash(salt, b.getString("password")), me.name)
                users[u.id] = u; bind(me, u)
                return JSONObject().put("userId", u.id)
            }
            "auth/logout" -> { devices.remove(me.id); circles.values.forEach { it.members.remove(me.id) }; return ok() }
            "device/fcm" -> { me.fcm = b.getString("fcmToken"); return ok() }
            "device/chat-channel" -> { me.chatChannel = b.getString("channelId"); return ok() }
            "me/status" -> { val t = b.strOrNull("status"); if (t == null) status.remove(key(me)) else status[key(me)] = t; return ok() }
            "me/avatar" -> {
                val t = System.currentTimeMillis(); avatars[key(me)] = b64(b, "data") to t
                return JSONObject().put("url", avatarUrl(key(me))).put("updatedMs", t)
            }
            // ── circles
            "circles/list" -> return JSONObject().put("circles", JSONArray(circles.values.filter { key(me) in it.members }.map { summary(it, me) }))
            "circles/create" -> {
                val c = Circle(UUID.randomUUID().toString(), b.getString("name").trim().ifBlank { "Familia" }, joinCode())
                c.members[key(me)] = "owner"; circles[c.id] = c
                return JSONObject().put("circleId", c.id).put("joinCode", c.code)
            }
            "circles/join" -> {
                val code = b.getString("code").trim().uppercase()
                val c = circles.values.firstOrNull { it.code == code } ?: throw Fail(404, "Código no válido")
                c.members.putIfAbsent(key(me), "member")
                return summary(c, me)
            }
            "circles/rename" -> {
                val c = circleOf(me, b.getString("circleId"))
                if (c.members[key(me)] != "owner") throw Fail(403, "Solo el propietario puede cambiar el nombre")
                c.name = b.getString("name").trim(); return ok()
            }
            "circles/leave" -> { circleOf(me, b.getString("circleId")).members.remove(key(me)); return ok() }
            "circles/members" -> {
                val c = circleOf(me, b.getString("circleId"))
                return JSONObject().put("members", JSONArray(c.members.flatMap { (k, role) ->
                    devicesOf(k).map { d ->
                        JSONObject().put("deviceId", d.id).put("displayName", nameOf(d)).put("pubkey", d.pubkey).put("role", role)
                            .put("avatarUrl", avatarUrl(k) ?: JSONObject.NULL)
                    }
                }))
            }
            "circles/users" -> {
                val c = circleOf(me, b.getString("circleId"))
                return JSONObject().put("users", JSONArray(c.members.keys.mapNotNull { k ->
                    val ds = devicesOf(k).ifEmpty { return@mapNotNull null }
                    JSONObject().put("userId", if (k in users) k else JSONObject.NULL).put("displayName", nameOf(ds.first()))
                        .put("devices", JSONArray(ds.map { JSONObject().put("deviceId", it.id).put("pubkey", it.pubkey) }))
                        .put("lastSeenMs", ds.maxOf { it.lastSeenMs }).put("avatarUrl", avatarUrl(k) ?: JSONObject.NULL)
                        .put("statusMessage", status[k] ?: JSONObject.NULL)
                }))
            }
            "circles/places" -> return JSONObject().put("places", JSONArray(circleOf(me, b.getString("circleId")).places))
            // ── locations
            "location/update" -> { updateLocation(me, b); return ok() }
            "circles/locations" -> {
                val c = circleOf(me, b.getString("circleId"))
                val now = System.currentTimeMillis()
                return JSONObject().put("locations", JSONArray(c.members.keys.flatMap(::devicesOf).mapNotNull { d ->
                    val l = latest[d.id] ?: return@mapNotNull null
                    val moving = l.o.optBoolean("motionActive")
                    JSONObject().put("deviceId", d.id).put("displayName", nameOf(d)).put("lat", l.o.getDouble("lat")).put("lng", l.o.getDouble("lng"))
                        .put("batteryPct", l.o.opt("battery")).put("ageSeconds", ((now - l.updatedMs) / 1000).coerceAtLeast(0))
                        .put("updatedMs", l.updatedMs).put("isMoving", moving)
                        .put("stationarySeconds", if (moving || l.stationarySince == null) JSONObject.NULL else (now - l.stationarySince) / 1000)
                        .put("speedMs", l.o.opt("speedMs")).put("activity", l.o.opt("activity")).put("bearing", l.o.opt("bearing"))
                }))
            }
            // ── chat and media
            "chat/send" -> {
                val to = devices[b.getString("recipientDeviceId")] ?: throw Fail(404, "Destinatario desconocido")
                val c = circleOf(me, b.getString("circleId"))
                if (key(to) !in c.members) throw Fail(403, "El destinatario no está en el círculo")
                val box = inboxes.getOrPut(to.id) { ArrayList() }
                box.removeAll { it.id == b.getString("messageId") }
                box += Msg(b.getString("messageId"), me.id, b.getString("envelope"), tick())
                return ok()
            }
            "chat/inbox" -> {
                val since = b.optLong("since")
                return JSONObject().put("messages", JSONArray(inboxes[me.id].orEmpty().filter { it.createdMs > since }.map {
                    JSONObject().put("messageId", it.id).put("senderDeviceId", it.sender).put("envelope", it.envelope).put("createdMs", it.createdMs)
                }))
            }
            "chat/ack" -> {
                val ids = b.getJSONArray("ids").let { a -> (0 until a.length()).map(a::getString).toSet() }
                inboxes[me.id]?.removeAll { it.id in ids }; return ok()
            }
            "media/upload" -> { val id = UUID.randomUUID().toString(); media[id] = b64(b, "data"); return JSONObject().put("mediaId", id) }
            "media/get" -> return JSONObject().put("data", b64(media[b.getString("mediaId")] ?: throw Fail(404, "No existe")))
            // ── ring, arrivals, watches, SOS
            "ring/send" -> {
                val c = circleOf(me, b.getString("circleId"))
                val to = devices[b.getString("deviceId")]?.takeIf { key(it) in c.members } ?: throw Fail(404, "Ese miembro no está en el círculo")
                rings.getOrPut(to.id) { ArrayList() } += JSONObject().put("fromDeviceId", me.id).put("fromDisplayName", nameOf(me)).put("createdMs", tick())
                return ok()
            }
            "ring/pending" -> return JSONObject().put("rings", JSONArray(rings.remove(me.id).orEmpty()))
            "arrive/create" -> {
                val target = devices[b.getString("deviceId")]?.takeIf { shareCircle(me, it) } ?: throw Fail(404, "Ese miembro no está en tus círculos")
                val w = Watch(me.id, b.getDouble("lat"), b.getDouble("lng"), b.getDouble("radiusM"), b.getString("placeName"))
                val here = latest[target.id]?.o?.let { distanceM(it.getDouble("lat"), it.getDouble("lng"), w.lat, w.lng) <= w.radius } ?: false
                if (!here) arriveWatches.getOrPut(target.id) { ArrayList() } += w
                return JSONObject().put("alreadyThere", here)
            }
            "watches/sync" -> { me.watches = b.getJSONArray("watches"); return JSONObject().put("count", me.watches.length()) }
            "sos/start" -> {
                val until = System.currentTimeMillis() + 60 * 60_000L
                sos[me.id] = JSONObject(b.toString()).put("until", until).put("name", nameOf(me))
                return JSONObject().put("untilMs", until)
            }
            "sos/stop" -> { sos.remove(me.id); return ok() }
            // ── moments
            "moments/publish" -> {
                val c = circleOf(me, b.getString("circleId"))
                moments[b.getString("momentId")] = Moment(c.id, me, nameOf(me), tick(), b.getInt("photos"), b.getString("innerPayload"))
                return ok()
            }
            "moments/photo/upload" -> { photos[photoKey(b)] = b64(b, "data"); return ok() }
            "moments/photo/get" -> {
                moment(me, b.getString("momentId"))
                return JSONObject().put("data", b64(photos[photoKey(b)] ?: throw Fail(404, "No existe")))
            }
            "moments/photo/delete" -> {
                val id = b.getString("momentId")
                val m = moments[id]
                if (m != null && key(m.sender) != key(me)) throw Fail(403, "Solo el autor")
                photos.remove(photoKey(b))
                if (m != null && (0 until m.photos).none { photos.containsKey("$id/$it/false") }) moments.remove(id)
                return ok()
            }
            "moments/gallery" -> {
                val c = circleOf(me, b.getString("circleId"))
                val before = b.optLong("beforeMs").takeIf { it > 0 } ?: Long.MAX_VALUE
                return JSONObject().put("data", JSONArray(moments.entries.filter { it.value.circleId == c.id && it.value.ts < before }
                    .sortedByDescending { it.value.ts }.take(20).map { (id, m) ->
                        JSONObject().put("momentId", id).put("senderDeviceId", m.sender.id).put("senderName", m.senderName)
                            .put("mine", key(m.sender) == key(me)).put("ts", m.ts).put("photos", m.photos).put("innerPayload", m.inner)
                            .put("likes", m.likes.size).put("liked", key(me) in m.likes).put("likers", JSONArray(m.likes.values))
                            .put("comments", m.comments.size)
                    }))
            }
            "moments/comments" -> {
                val m = moment(me, b.getString("momentId"))
                return JSONObject().put("data", JSONArray(m.comments.map { c ->
                    JSONObject(c.toString()).put("mine", c.getString("key") == key(me)).also { it.remove("key") }
                }))
            }
            "moments/comments/add" -> {
                val m = moment(me, b.getString("momentId"))
                m.comments += JSONObject().put("id", ++commentSeq).put("ct", b.getString("ct")).put("ts", tick())
                    .put("senderDeviceId", me.id).put("senderName", b.getString("senderName")).put("key", key(me))
                return ok()
            }
            "moments/comments/delete" -> {
                val m = moment(me, b.getString("momentId"))
                val removed = m.comments.removeAll { it.getLong("id") == b.getLong("commentId") && (it.getString("key") == key(me) || key(m.sender) == key(me)) }
                if (!removed) throw Fail(403, "No puedes borrar ese comentario")
                return ok()
            }
            "moments/comments/purge" -> {
                val m = moment(me, b.getString("momentId"))
                if (key(m.sender) != key(me)) throw Fail(403, "Solo el autor")
                m.comments.clear(); return ok()
            }
            "moments/like" -> {
                val m = moment(me, b.getString("momentId"))
                if (b.getBoolean("on")) m.likes[key(me)] = b.getString("senderName") else m.likes.remove(key(me))
                return ok()
            }
            // ── route shares
            "routes/upload" -> {
                val c = circleOf(me, b.getString("circleId"))
                shares.getOrPut(c.id) { LinkedHashMap() }[b.getString("shareId")] =
                    Share(me, nameOf(me), b.getString("contentB64"), b.getJSONObject("keyEnvelopes"), tick())
                return ok()
            }
            "routes/list" -> {
                val c = circleOf(me, b.getString("circleId"))
                val since = b.optLong("since")
                return JSONObject().put("shares", JSONArray(shares[c.id].orEmpty().entries
                    .filter { it.value.createdMs > since && it.value.envelopes.has(me.id) }.sortedBy { it.value.createdMs }.take(200)
                    .map { (id, s) ->
                        JSONObject().put("shareId", id).put("senderDeviceId", s.sender.id).put("senderUserId", s.sender.userId ?: JSONObject.NULL)
                            .put("senderName", s.senderName).put("contentB64", s.content).put("keyEnvelope", s.envelopes.getString(me.id))
                            .put("createdMs", s.createdMs)
                    }))
            }
            // ── vault (per user)
            "vault/state" -> {
                val v = vaults[user(me)] ?: return JSONObject().put("status", "none")
                v.grants[me.id]?.let { return JSONObject().put("status", "granted").put("envelope", it) }
                if (me.id in v.denied) return JSONObject().put("status", "denied")
                v.pending.getOrPut(me.id) {
                    JSONObject().put("deviceId", me.id).put("pubkey", me.pubkey).put("label", me.name).put("createdMs", System.currentTimeMillis())
                }
                return JSONObject().put("status", "pending")
            }
            "vault/init" -> {
                if (vaults.containsKey(user(me))) throw Fail(409, "El vault ya existe")
                vaults[user(me)] = Vault().also { it.grants[me.id] = b.getString("envelope") }
                return ok()
            }
            "vault/pending" -> return JSONObject().put("devices", JSONArray(vault(me).pending.values))
            "vault/grant" -> {
                val v = vault(me); val id = b.getString("deviceId")
                if (devices[id]?.userId != me.userId) throw Fail(403, "Ese dispositivo no es de tu cuenta")
                v.grants[id] = b.getString("envelope"); v.pending.remove(id); v.denied.remove(id)
                return ok()
            }
            "vault/deny" -> { val v = vault(me); val id = b.getString("deviceId"); v.pending.remove(id); v.denied += id; return ok() }
            "vault/items/put" -> {
                val v = vault(me); val a = b.getJSONArray("items")
                for (i in 0 until a.length()) a.getJSONObject(i).let { v.items[it.getString("itemId")] = JSONObject(it.toString()).put("seq", ++v.seq) }
                return ok()
            }
            "vault/items/get" -> {
                val v = vault(me); val cursor = b.optLong("cursor")
                val after = v.items.values.filter { it.getLong("seq") > cursor }.sortedBy { it.getLong("seq") }
                val page = after.take(200)
                return JSONObject().put("items", JSONArray(page)).put("cursor", page.lastOrNull()?.getLong("seq") ?: cursor)
                    .put("more", after.size > page.size)
            }
            "vault/blob/put" -> { val id = UUID.randomUUID().toString(); vault(me).blobs[id] = b64(b, "data"); return JSONObject().put("blobId", id) }
            "vault/blob/get" -> return JSONObject().put("data", b64(vault(me).blobs[b.getString("blobId")] ?: throw Fail(404, "No existe")))
            "vault/blob/delete" -> { vault(me).blobs.remove(b.getString("blobId")); return ok() }
            // ── flights, steps, family cars
            "flights/add" -> { circleOf(me, b.getString("circleId")); flightDates.getOrPut("${b.getString("circleId")}/${key(me)}") { java.util.TreeSet() } += b.getString("date"); return ok() }
            "flights/dates" -> { circleOf(me, b.getString("circleId")); return JSONObject().put("dates", JSONArray(flightDates["${b.getString("circleId")}/${key(me)}"].orEmpty().toList())) }
            "fitness/day" -> { steps.getOrPut(me.id) { HashMap() }[b.getString("date")] = b.getLong("steps"); return ok() }
            "fitness/medals" -> return medals(me, circleOf(me, b.getString("circleId")))
            "fitness/challenges" -> {
                val c = circleOf(me, b.getString("circleId"))
                return JSONObject().put("challenges", JSONArray(challenges[c.id].orEmpty().values.map { challenge(c, it) }))
            }
            "fitness/challenges/create" -> {
                val c = circleOf(me, b.getString("circleId"))
                val from = LocalDate.parse(b.getString("startDate")); val to = LocalDate.parse(b.getString("endDate"))
                if (b.optString("title").isBlank() || b.optLong("goalSteps") <= 0 || to < from) throw Fail(400, "Reto no válido")
                val id = UUID.randomUUID().toString()
                challenges.getOrPut(c.id) { LinkedHashMap() }[id] = JSONObject().put("challengeId", id).put("createdBy", me.id)
                    .put("title", b.getString("title")).put("goalSteps", b.getLong("goalSteps"))
                    .put("startDate", from.toString()).put("endDate", to.toString())
                return ok()
            }
            "fitness/challenges/delete" -> {
                val c = circleOf(me, b.getString("circleId"))
                val ch = challenges[c.id]?.get(b.getString("challengeId")) ?: throw Fail(404, "Ese reto ya no existe")
                if (ch.getString("createdBy") != me.id && c.members[key(me)] != "owner") throw Fail(403, "Solo quien lo creó o el administrador")
                challenges[c.id]?.remove(b.getString("challengeId")); return ok()
            }
            "vehicles/list" -> {
                val c = circleOf(me, b.getString("circleId"))
                return JSONObject().put("canEdit", c.members[key(me)] == "owner").put("vehicles", JSONArray(vehicles[c.id].orEmpty().values.map { v ->
                    JSONObject(v.toString()).put("assigned_name", v.optString("assigned_user_id").let { users[it]?.name } ?: JSONObject.NULL)
                }))
            }
            "vehicles/save" -> {
                val c = circleOf(me, b.getString("circleId"))
                val list = vehicles.getOrPut(c.id) { LinkedHashMap() }
                val id = b.optString("vehicle_id").ifBlank { null }
                if (b.optBoolean("delivered") && id != null) {
                    val v = list[id]?.takeIf { it.optString("assigned_user_id") == me.userId } ?: throw Fail(403, "Ese coche no es tuyo")
                    v.put("delivered", true); return ok()
                }
                if (c.members[key(me)] != "owner") throw Fail(403, "Solo el administrador del círculo")
                if (b.optBoolean("delete")) { list.remove(id); return ok() }
                val vid = id ?: UUID.randomUUID().toString()
                val v = list.getOrPut(vid) { JSONObject().put("delivered", false) }
                if (v.optString("assigned_user_id") != b.optString("assigned_user_id")) v.put("delivered", false)
                for (k in listOf("nick", "body", "color", "assigned_user_id")) v.put(k, b.opt(k) ?: JSONObject.NULL)
                v.put("vehicle_id", vid)
                return ok()
            }
        }
        throw Fail(404, "Operación desconocida: $op")
    }

    private fun summary(c: Circle, me: Device) = JSONObject().put("circleId", c.id).put("name", c.name)
        .put("role", c.members[key(me)] ?: "member").put("memberCount", c.members.size).put("joinCode", c.code)

    private fun photoKey(b: JSONObject) = "${b.getString("momentId")}/${b.getInt("idx")}/${b.optBoolean("thumb")}"

    private fun moment(me: Device, id: String) = moments[id]?.also { circleOf(me, it.circleId) } ?: throw Fail(404, "Ese momento ya no existe")

    private fun vault(me: Device) = vaults[user(me)]?.takeIf { me.id in it.grants } ?: throw Fail(403, "Este dispositivo no tiene acceso al vault")

    private fun updateLocation(me: Device, b: JSONObject) {
        val at = if (b.isNull("observedAt")) System.currentTimeMillis() else b.getLong("observedAt")
        val prev = latest[me.id]
        val lat = b.getDouble("lat"); val lng = b.getDouble("lng")
        val still = !b.optBoolean("motionActive")
        val samePlace = prev != null && distanceM(prev.o.getDouble("lat"), prev.o.getDouble("lng"), lat, lng) < 100
        latest[me.id] = Loc(b, at, if (!still) null else prev?.stationarySince?.takeIf { samePlace } ?: at)
        val trail = trails.getOrPut(me.id) { ArrayList() }
        b.optJSONArray("trail")?.let { a -> for (i in 0 until a.length()) trail += a.getJSONObject(i) }
        trail += JSONObject().put("lat", lat).put("lng", lng).put("t", at).put("speed", b.opt("speedMs"))
        while (trail.size > 720) trail.removeAt(0)
        arriveWatches[me.id]?.removeAll { w ->
            (distanceM(lat, lng, w.lat, w.lng) <= w.radius).also { if (it) arrivals += JSONObject().put("watcher", w.watcher).put("member", me.id).put("place", w.place) }
        }
        val battery = if (b.isNull("battery")) null else b.getInt("battery")
        val lastBattery = batteries[me.id]
        if (battery != null) batteries[me.id] = battery
        for (d in devices.values.filter { shareCircle(it, me) }) for (i in 0 until d.watches.length()) {
            val w = d.watches.getJSONObject(i).takeIf { it.optString("member") == me.id } ?: continue
            val push = JSONObject().put("watcher", d.id).put("key", w.optString("key")).put("member", me.id).put("device_id", me.id).put("name", nameOf(me))
            when (w.optString("kind")) {
                "battery" -> {
                    val threshold = w.optInt("threshold", 20)
                    if (battery != null && battery <= threshold && (lastBattery == null || lastBattery > threshold))
                        pushes += push.put("kind", "member_battery").put("battery", battery)
                }
                "place" -> {
                    val ref = w.optString("place")
                    val p = circles.values.filter { key(d) in it.members && key(me) in it.members }.flatMap { it.places }
                        .firstOrNull { it.getString("place_id") == ref || it.getString("name") == ref } ?: continue
                    fun inside(o: JSONObject) = distanceM(o.getDouble("lat"), o.getDouble("lng"), p.getDouble("lat"), p.getDouble("lng")) <= p.getInt("radius_m")
                    val was = prev?.let { inside(it.o) } ?: continue
                    val state = if (inside(b) == was) continue else if (was) "exit" else "enter"
                    if (w.optString("state").let { it.isBlank() || it == state })
                        pushes += push.put("kind", "member_place").put("state", state).put("place", p.getString("name"))
                }
            }
        }
    }

    /** This week's ranking of steps (Monday to today) and last week's podium. */
    private fun medals(me: Device, c: Circle): JSONObject {
        val monday = LocalDate.now().let { it.minusDays(it.dayOfWeek.value - 1L) }
        fun ranking(from: LocalDate, to: LocalDate) = c.members.keys.flatMap(::devicesOf).map { d ->
            d to (0..ChronoUnit.DAYS.between(from, to)).sumOf { steps[d.id]?.get(from.plusDays(it).toString()) ?: 0L }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        fun rows(r: List<Pair<Device, Long>>) = JSONArray(r.mapIndexed { i, (d, s) ->
            JSONObject().put("place", i + 1).put("displayName", nameOf(d)).put("deviceId", d.id).put("steps", s)
        })
        val last = ranking(monday.minusDays(7), monday.minusDays(1))
        val mine = last.indexOfFirst { it.first === me }
        return JSONObject().put("week", rows(ranking(monday, LocalDate.now()))).put("lastPodium", rows(last.take(3)))
            .put("myLastPosition", if (mine < 0) JSONObject.NULL else mine + 1)
            .put("myLastSteps", if (mine < 0) JSONObject.NULL else last[mine].second)
    }

    /** A challenge with each member's steps from its start to today (or its end) and its winner: the first to
     *  reach the goal (more steps on a tie), or once it ended unreached, whoever walked most. */
    private fun challenge(c: Circle, ch: JSONObject): JSONObject {
        val from = LocalDate.parse(ch.getString("startDate")); val end = LocalDate.parse(ch.getString("endDate"))
        val goal = ch.getLong("goalSteps")
        val days = (0..ChronoUnit.DAYS.between(from, minOf(end, LocalDate.now()))).map { from.plusDays(it).toString() }
        val rows = c.members.keys.flatMap(::devicesOf).map { d ->
            val daily = days.map { steps[d.id]?.get(it) ?: 0L }
            val reached = daily.runningReduce(Long::plus).indexOfFirst { it >= goal }
            Triple(d, daily.sum(), if (reached < 0) Int.MAX_VALUE else reached)
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        val winner = rows.filter { it.third != Int.MAX_VALUE }.minByOrNull { it.third }
            ?: rows.firstOrNull()?.takeIf { end < LocalDate.now() }
        return JSONObject(ch.toString()).put("winner", winner?.let { nameOf(it.first) } ?: JSONObject.NULL)
            .put("progress", JSONArray(rows.mapIndexed { i, (d, n, _) ->
                JSONObject().put("place", i + 1).put("displayName", nameOf(d)).put("deviceId", d.id).put("steps", n)
            }))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val s = CercaServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Cerca backend stand-in on ${s.apiUrl} (set CercaApi.baseUrl / -Dcerca.api to it)")
        }
    }
}
