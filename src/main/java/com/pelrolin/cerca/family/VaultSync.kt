package com.pelrolin.cerca.family

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nube cifrada: sincroniza lugares, aparcamientos, coche y notas entre
 * dispositivos propios. El servidor solo recibe contenido sellado con la llave
 * del vault; la llave viaja a los dispositivos autorizados en un sobre cifrado
 * con su clave pública. Solo con cuenta.
 *
 * Sincro por snapshot: cada ciclo compara el estado local con el último subido
 * (hash por ítem) y sube solo cambios; los borrados se detectan porque un ítem
 * desaparece del snapshot. Las bajadas se aplican con [applyingRemote] = true
 * para que no reactiven la subida.
 */
object VaultSync {

    private const val TAG = "VaultSync"
    private const val PREFS = "cerca_vault"
    private const val KEY_STATUS = "status"
    private const val KEY_CURSOR = "cursor"
    private const val KEY_HASHES = "hashes"       // itemId -> sha256 del JSON subido
    private const val KEY_UPLOADED_AT = "uploaded_at" // itemId -> último updatedMs subido por mí (anti-eco)
    private const val KEY_NOTIFIED = "notified"   // deviceId -> ts última notificación
    private const val KEY_FP = "key_fp"           // huella de la llave con la que se subió

    private const val MAX_PARKINGS = 300          // últimos aparcamientos que se suben
    private const val BATCH = 200
    private const val RENOTIFY_MS = 24 * 60 * 60_000L

    private const val CHANNEL = "cerca_vault"

    /** Tipo de registro del coche -> fichero de preferencias donde vive. */
    private val COCHE_PREFS = listOf(
        "vehicle" to "cerca_coche", "service" to "cerca_coche_servicios",
        "refuel" to "cerca_coche_repostajes", "fault" to "cerca_coche_averias"
    )

    /** true mientras se aplican cambios de la nube: la reacción local no los sube. */
    @Volatile
    private var applyingRemote = false

    // ── estado ───────────────────────────────────────────────

    /** Último estado del vault recibido del servidor (caché). */
    fun status(ctx: Context): String =
        prefs(ctx).getString(KEY_STATUS, "") ?: ""

    // ── planificación ────────────────────────────────────────

    fun schedulePeriodic(ctx: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<Worker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraint())
            .build()
        // KEEP leaves an existing periodic schedule untouched on repeated calls.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "vault_periodic", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    /** Sube los cambios locales pronto (anti-rebote: el último gana). */
    fun requestSync(ctx: Context, delaySeconds: Long = 15) {
        // Calls made while remote changes are being applied are ignored, so applying a download
        // does not schedule an upload.
        if (applyingRemote) return
        val req = OneTimeWorkRequestBuilder<Worker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(networkConstraint())
            .build()
        // REPLACE cancels the pending request and restarts the delay. A burst of edits therefore
        // syncs once, 15 s after the last one.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "vault_sync", ExistingWorkPolicy.REPLACE, req
        )
    }

    private fun networkConstraint() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    // ── ciclo principal ──────────────────────────────────────

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Vault creado/recibido y llave obtenida; null si aún no hay vault activo. */
    private suspend fun ensureKey(
        ctx: Context, api: CercaApi, id: CercaIdentityStore.Identity
    ): ByteArray? {
        val st = api.vaultState().getOrNull() ?: return null
        // The status is cached whatever it is, including states that yield no key.
        prefs(ctx).edit().putString(KEY_STATUS, st.status).apply()
        when (st.status) {
            "granted" -> {
                val env = st.envelope ?: return null
                val key = CercaCrypto.decryptEnvelope(id.privateKey, env) ?: return null
                checkKeyChanged(ctx, key)
                return key
            }
            "none" -> {
                // Primer uso: genero la llave y la registro.
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val env = CercaCrypto.encryptEnvelope(id.publicKeyBase64, key)
                // If init fails, the new key is dropped and null is returned. The next cycle
                // generates a different key.
                return if (api.vaultInit(env).isSuccess) {
                    prefs(ctx).edit().putString(KEY_STATUS, "granted").apply()
                    checkKeyChanged(ctx, key)
                    key
                } else null
            }
            else -> return null
        }
    }

    /**
     * Detecta cambio de llave: si la huella difiere de la anterior, olvido lo
     * subido (hashes, anti-eco y cursor) para volver a subir todo cifrado con
     * la llave nueva.
     */
    private fun checkKeyChanged(ctx: Context, key: ByteArray) {
        // The fingerprint is the first 16 hex characters of SHA-256 over the Base64 key. Clearing
        // the cursor makes the next download start from 0.
        val fp = sha256(Base64.encodeToString(key, Base64.NO_WRAP)).take(16)
        if (prefs(ctx).getString(KEY_FP, null) == fp) return
        prefs(ctx).edit()
            .remove(KEY_HASHES).remove(KEY_UPLOADED_AT).remove(KEY_CURSOR)
            .putString(KEY_FP, fp).apply()
        Log.i(TAG, "Llave del vault nueva: se vuelve a subir todo")
    }

    /** La llave del vault, o null. */
    suspend fun keyOrNull(ctx: Context): ByteArray? {
        val id = CercaIdentityStore.identity.value ?: return null
        return runCatching { ensureKey(ctx, CercaApi(token = id.token), id) }.getOrNull()
    }

    private data class Snap(val kind: String, val json: String)

    /** Estado local canónico: itemId -> (kind, json canónico). */
    private suspend fun snapshot(ctx: Context): Map<String, Snap> {
        val out = LinkedHashMap<String, Snap>()
        val repo = ParkingRepository.get(ctx)
        for (p in repo.allPlaces()) {
            out["place:${p.id}"] = Snap("place", JSONObject().apply {
                put("id", p.id); put("name", p.name); put("lat", p.lat); put("lng", p.lng)
                put("radius_m", p.radiusM.toDouble()); put("color", p.colorArgb)
                put("icon", p.icon ?: JSONObject.NULL)
                put("ignore_parking", p.ignoreParking); put("notify_on_enter", p.notifyOnEnter)
                put("created_ms", p.createdMs)
            }.toString())
        }
        val parkings = repo.parkings().first()
        /**
         * Only the newest 300 parkings are kept in the snapshot. Older ones fall out of it, so
         * upload sends them as deletions even though they still exist locally.
         */
        for (pk in parkings.sortedByDescending { it.timestamp }.take(MAX_PARKINGS)) {
            out["parking:${pk.id}"] = Snap("parking", JSONObject().apply {
                put("id", pk.id); put("lat", pk.lat); put("lng", pk.lng)
                put("timestamp", pk.timestamp); put("accuracy", pk.accuracy?.toDouble() ?: JSONObject.NULL)
                put("note", pk.note ?: JSONObject.NULL); put("address", pk.address ?: JSONObject.NULL)
            }.toString())
        }
        // Coche: cada registro de cada grupo, con su grupo en 'circle_id'.
        for ((kind, prefsName) in COCHE_PREFS) {
            val sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            sp.all.forEach { (circleId, raw) ->
                val arr = arrayOrEmpty(raw as? String)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("id"); if (id.isBlank()) continue
                    // The group is the prefs key and is stored in the item as circle_id. The
                    // record is parsed into a copy first, so the object read from prefs is not
                    // modified.
                    val content = JSONObject(obj.toString()).put("circle_id", circleId).toString()
                    // If the same id appears in two groups, the group read last overwrites the
                    // entry.
                    out["$kind:$id"] = Snap(kind, content)
                }
            }
        }
        // Mis destinos probables: un único ítem 'destinos' con el conjunto entero.
        out["destinos:prefs"] = Snap("destinos", DestinoProbable.paraVault(ctx).toString())

        // Notas: una por grupo ('notes:<circleId>')
        val notesPrefs = ctx.getSharedPreferences("cerca_self_chat", Context.MODE_PRIVATE)
        for ((key, raw) in notesPrefs.all) {
            // Only String values under keys starting with "notes:" count as notes.
            if (!key.startsWith("notes:") || raw !is String) continue
            out[key] = Snap("notes", JSONObject().apply {
                put("circle_id", key.removePrefix("notes:"))
                put("notes", arrayOrEmpty(raw))
            }.toString())
        }
        return out
    }

    /**
     * Reescribe un registro del coche aplicando el estado remoto (bajada):
     * se quita de todos los grupos y, si hay [obj] y [circleId], se añade a
     * ese grupo. Si [obj] == null, el ítem fue borrado.
     */
    private fun applyCocheRecord(ctx: Context, kind: String, id: String, circleId: String?, obj: JSONObject?) {
        // Unknown kinds are ignored.
        val prefsName = COCHE_PREFS.firstOrNull { it.first == kind }?.second ?: return
        val sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val edit = sp.edit()
        for ((cid, raw) in sp.all) {
            val arr = arrayOrEmpty(raw as? String)
            val kept = JSONArray()
            var removed = false
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("id") == id) removed = true else kept.put(o)
            }
            if (removed) edit.putString(cid, kept.toString())
        }
        // The record is removed from every group before it is re-added. A record moved between
        // groups therefore ends up only in the target group.
        edit.commit()
        if (obj != null && circleId != null) {
            val arr = arrayOrEmpty(sp.getString(circleId, null))
            // circle_id is dropped because the group is given by the prefs key.
            val record = JSONObject(obj.toString()).also { it.remove("circle_id") }
            arr.put(record)
            sp.edit().putString(circleId, arr.toString()).commit()
        }
    }

    /**
     * A missing or malformed array is treated as empty.
     */
    private fun arrayOrEmpty(raw: String?): JSONArray =
        if (raw == null) JSONArray() else runCatching { JSONArray(raw) }.getOrElse { JSONArray() }

    /**
     * Returns 64 lowercase hex characters of the UTF-8 bytes.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Sube cambios (creados/editados/borrados) desde el último ciclo. */
    private suspend fun upload(ctx: Context, api: CercaApi, key: ByteArray): Boolean {
        val snap = snapshot(ctx)
        // Unreadable stored hashes count as empty, which re-uploads every item.
        val oldHashes = runCatching {
            JSONObject(prefs(ctx).getString(KEY_HASHES, "{}")!!)
        }.getOrDefault(JSONObject())
        val newHashes = JSONObject()
        val now = System.currentTimeMillis()
        val changes = mutableListOf<CercaApi.VaultItem>()

        for ((itemId, s) in snap) {
            val h = sha256(s.json)
            newHashes.put(itemId, h)
            // An item with no stored hash gets "" here, so it is always uploaded.
            if (oldHashes.optString(itemId) != h) {
                val sealed = CercaCrypto.sealWithKey(key, s.json.toByteArray())
                changes += CercaApi.VaultItem(itemId, s.kind, sealed, false, now)
            }
        }
        // Borrados: estaban en oldHashes y ya no existen.
        for (old in oldHashes.keys()) {
            if (old !in snap) {
                // The kind comes from the prefix before the first ':', for example
                // "destinos:prefs" gives "destinos". Deletions carry no content.
                changes += CercaApi.VaultItem(old, old.substringBefore(':'), null, true, now)
            }
        }
        // Hashes are saved only after every batch succeeds. For example, 450 changes go as 200,
        // 200 and 50. If the third batch fails, all 450 are resent next cycle, including the 400
        // the server already accepted.
        for (batch in changes.chunked(BATCH)) {
            if (api.vaultPutItems(batch).isFailure) return false
        }
        // Anti-eco: lo que aparezca por el cursor con updated_ms ≤ esto es mío
        // y se ignora.
        val uploadedAt = runCatching {
            JSONObject(prefs(ctx).getString(KEY_UPLOADED_AT, "{}")!!)
        }.getOrDefault(JSONObject())
        // Every item in this cycle gets the same timestamp.
        for (c in changes) uploadedAt.put(c.itemId, now)
        // The stored hashes are replaced by the current snapshot, so uploaded deletions stop being
        // tracked.
        prefs(ctx).edit()
            .putString(KEY_HASHES, newHashes.toString())
            .putString(KEY_UPLOADED_AT, uploadedAt.toString())
            .apply()
        if (changes.isNotEmpty()) Log.i(TAG, "Subidos ${changes.size} cambios")
        return true
    }

    /** Descarga cambios ajenos desde el cursor y los aplica localmente. */
    private suspend fun download(ctx: Context, api: CercaApi, key: ByteArray) {
        val p = prefs(ctx)
        var cursor = p.getLong(KEY_CURSOR, 0L)
        val uploadedAt = runCatching {
            JSONObject(p.getString(KEY_UPLOADED_AT, "{}")!!)
        }.getOrDefault(JSONObject())
        // Hashes de lo subido: si el local difiere de ellos, ha cambiado desde
        // la subida y manda el local.
        val oldHashes = runCatching {
            JSONObject(p.getString(KEY_HASHES, "{}")!!)
        }.getOrDefault(JSONObject())
        val local = snapshot(ctx)
        val repo = ParkingRepository.get(ctx)
        var placesChanged = false

        while (true) {
            // On a failed page the method returns without saving the cursor, refreshing
            // geofences first if places were already applied. The next cycle re-reads from the old cursor.
            val page = api.vaultGetItems(cursor).getOrNull() ?: run {
                if (placesChanged) PlaceGeofenceManager.refreshAll(ctx)
                return
            }
            for (it in page.items) {
                // Skips this device's own writes coming back from the server. Upload stores its
                // `now` per item, so with uploaded_at 1000, a server item with updatedMs 1000 is
                // skipped and one with 1001 is applied.
                if (it.updatedMs <= uploadedAt.optLong(it.itemId, 0L)) continue // mi eco
                val content = it.content
                when (it.kind) {
                    "vehicle", "service", "refuel", "fault" -> {
                        // Coche: se aplica el estado remoto, salvo que mi copia
                        // local haya cambiado desde la última subida.
                        val mine = local[it.itemId]
                        // The local edit wins. If the local hash differs from the last uploaded
                        // one, the remote record is skipped and the local copy goes up in this
                        // cycle's upload. A local item that was never uploaded has no stored hash
                        // (optString gives ""), so it always counts as changed.
                        if (mine != null && sha256(mine.json) != oldHashes.optString(it.itemId)) continue
                        val localId = it.itemId.substringAfter(':')
                        if (it.deleted || content == null) {
                            // A record that is already absent locally needs no delete.
                            if (mine != null) applyCocheRecord(ctx, it.kind, localId, null, null)
                        } else {
                            runCatching {
                                JSONObject(String(CercaCrypto.openWithKey(key, content)))
                            }.getOrNull()?.let { obj ->
                                applyCocheRecord(ctx, it.kind, localId, obj.optString("circle_id").ifBlank { null }, obj)
                                Log.i(TAG, "Coche: ${it.kind} $localId aplicado desde otro dispositivo")
                            }
                        }
                    }
                    "destinos" -> {
                        // Igual que coche: gana el estado remoto del conjunto,
                        // salvo que mi local haya cambiado desde la subida.
                        val mine = local[it.itemId]
                        if (mine != null && sha256(mine.json) != oldHashes.optString(it.itemId)) continue
                        // Remote deletion of the destinos set is not applied.
                        if (!it.deleted && content != null) {
                            val remote = runCatching {
                                JSONObject(String(CercaCrypto.openWithKey(key, content)))
                            }.getOrNull() ?: continue
                            DestinoProbable.desdeVault(ctx, remote)
                            Log.i(TAG, "Mis destinos: cambiados desde otro dispositivo")
                        }
                    }
                    "place" -> {
                        // Anti-resurrección: para borrar o editar, solo actúo si
                        // el local ya coincide con lo subido (hash igual). Si lo
                        // he borrado o editado desde la subida, no toco (el
                        // cambio local manda).
                        val mine = local[it.itemId]
                        if (it.deleted || content == null) {
                            // Borrado remoto → aplico si lo tengo localmente.
                            if (mine == null || sha256(mine.json) != oldHashes.optString(it.itemId)) continue
                            // Place item ids must end in a number. Otherwise the item is skipped.
                            val pid = it.itemId.substringAfter(':').toLongOrNull() ?: continue
                            // The flag is set around the repository call and reset in finally,
                            // even if the call throws.
                            applyingRemote = true
                            try { repo.deletePlace(pid) } finally { applyingRemote = false }
                            placesChanged = true
                            Log.i(TAG, "Lugar $pid borrado desde otro dispositivo")
                            continue
                        }
                        if (mine == null) {
                            // Lugar nuevo de otro dispositivo: solo si nunca lo
                            // subí (alta, no resurrección) y su id no existe ya.
                            if (oldHashes.has(it.itemId)) continue
                            val onDb = runCatching {
                                JSONObject(String(CercaCrypto.openWithKey(key, content)))
                            }.getOrNull() ?: continue
                            val pid = onDb.optLong("id", -1L)
                            // A missing or non-positive id is skipped.
                            if (pid <= 0L) continue
                            // Ids are shared across devices, so an id that already exists locally
                            // is never inserted over.
                            if (repo.allPlaces().any { it.id == pid }) continue
                            applyingRemote = true
                            try {
                                repo.insertPlace(
                                    PlaceEntity(
                                        id = pid,
                                        name = onDb.optString("name").ifBlank { "Sin nombre" },
                                        lat = onDb.optDouble("lat"),
                                        lng = onDb.optDouble("lng"),
                                        radiusM = onDb.optDouble("radius_m", 100.0).toFloat(),
                                        colorArgb = onDb.optInt("color", 0xFF1E88E5.toInt()),
                                        ignoreParking = onDb.optBoolean("ignore_parking", false),
                                        notifyOnEnter = onDb.optBoolean("notify_on_enter", false),
                                        createdMs = onDb.optLong("created_ms", System.currentTimeMillis()),
                                        icon = onDb.optString("icon").takeIf {
                                            // A null icon is written as JSONObject.NULL, which
                                            // optString reads back as the text "null". That text
                                            // must not become an icon name.
                                            it.isNotBlank() && it != "null" },
                                    )
                                )
                            } finally { applyingRemote = false }
                            Log.i(TAG, "Lugar «${onDb.optString("name")}» creado desde otro dispositivo")
                            placesChanged = true
                            continue
                        }
                        // Edits follow the same rule as deletes: they apply only if the local copy
                        // is unchanged since the upload.
                        if (sha256(mine.json) != oldHashes.optString(it.itemId)) continue
                        val onDb = runCatching {
                            JSONObject(String(CercaCrypto.openWithKey(key, content)))
                        }.getOrNull() ?: continue
                        val pid = onDb.optLong("id", -1L)
                        val cur = repo.allPlaces().find { it.id == pid } ?: continue
                        // Only name, lat, lng and radius are taken from the remote copy. Colour,
                        // icon, flags and created time stay local.
                        val updated = cur.copy(
                            name = onDb.optString("name", cur.name).ifBlank { cur.name },
                            lat = onDb.optDouble("lat", cur.lat),
                            lng = onDb.optDouble("lng", cur.lng),
                            radiusM = onDb.optDouble("radius_m", cur.radiusM.toDouble()).toFloat(),
                        )
                        // Data-class equality avoids a write, and a geofence refresh, when nothing
                        // changed.
                        if (updated != cur) {
                            applyingRemote = true
                            try { repo.updatePlace(updated) } finally { applyingRemote = false }
                            placesChanged = true
                            Log.i(TAG, "Lugar «${updated.name}» actualizado desde otro dispositivo")
                        }
                    }
                    // Otros tipos (parking, notes) no se aplican al bajar.
                }
            }
            cursor = page.cursor
            if (!page.more) break
        }
        // The cursor is saved only after the last page has been processed.
        p.edit().putLong(KEY_CURSOR, cursor).apply()
        // Geofences are refreshed once after all places are applied, not once per place.
        if (placesChanged) PlaceGeofenceManager.refreshAll(ctx)
    }

    /** Dispositivos pendientes de autorizar → 1 notificación cada 24 h (anti-machaque). */
    private suspend fun notifyPending(ctx: Context, api: CercaApi) {
        val pending = api.vaultPending().getOrNull() ?: return
        val notified = runCatching {
            JSONObject(prefs(ctx).getString(KEY_NOTIFIED, "{}")!!)
        }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        ensureChannel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)

        fun action(d: CercaApi.VaultPendingDevice, actionName: String, reqCode: Int): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, reqCode,
                Intent(ctx, ActionReceiver::class.java)
                    .setAction(actionName)
                    .putExtra(EXTRA_DEVICE_ID, d.deviceId)
                    .putExtra(EXTRA_PUBKEY, d.pubkey),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        for (d in pending) {
            // Each device is notified at most once per 86,400,000 ms.
            if (now - notified.optLong(d.deviceId, 0L) < RENOTIFY_MS) continue
            notified.put(d.deviceId, now)
            // The notification id is derived from deviceId, and decide cancels with the same hash.
            // The grant and deny actions use request codes nid and nid + 1.
            val nid = d.deviceId.hashCode()
            val fecha = SimpleDateFormat("d MMM, HH:mm", Locale("es", "ES"))
                .format(Date(d.createdMs))
            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_place_default)
                .setContentTitle("¿Autorizar ${d.label}?")
                .setStyle(NotificationCompat.BigTextStyle().bigText(
                    "Alguien ha entrado en tu cuenta de Cerca desde ${d.label.lowercase()} " +
                    "($fecha). Si has sido tú, autorízalo para que vea tus lugares, " +
                    "aparcamientos, coche y notas. Si no, recházalo y cambia la contraseña."))
                .setContentText("Entró en tu cuenta el $fecha")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .addAction(0, "Autorizar", action(d, ACTION_GRANT, nid))
                .addAction(0, "Rechazar", action(d, ACTION_DENY, nid + 1))
                .build()
            // Un fallo al notificar no corta el resto.
            runCatching { nm.notify(nid, notif) }
        }
        // Timestamps are saved once after the loop.
        prefs(ctx).edit().putString(KEY_NOTIFIED, notified.toString()).apply()
    }

    const val ACTION_GRANT = "com.pelrolin.cerca.VAULT_GRANT"
    const val ACTION_DENY = "com.pelrolin.cerca.VAULT_DENY"
    const val EXTRA_DEVICE_ID = "device_id"
    const val EXTRA_PUBKEY = "pubkey"

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Autorizar dispositivos", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Cuando entras en tu cuenta desde otro dispositivo (p. ej. la web)" }
        )
    }

    /** Tap en Autorizar/Rechazar (también lo llama el ActionReceiver). */
    suspend fun decide(ctx: Context, deviceId: String, pubkey: String, grant: Boolean): Boolean {
        val id = CercaIdentityStore.identity.value ?: return false
        val api = CercaApi(token = id.token)
        val ok = if (grant) {
            // Granting wraps the vault key in an envelope for the other device's public key.
            val key = ensureKey(ctx, api, id) ?: return false
            val env = CercaCrypto.encryptEnvelope(pubkey, key)
            api.vaultGrant(deviceId, env).isSuccess
        } else {
            api.vaultDeny(deviceId).isSuccess
        }
        // The notification is cancelled only on success, so a failed decision can be tapped again.
        if (ok) ctx.getSystemService(NotificationManager::class.java).cancel(deviceId.hashCode())
        return ok
    }

    class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: return
            val pubkey = intent.getStringExtra(EXTRA_PUBKEY) ?: return
            val grant = intent.action == ACTION_GRANT
            // goAsync keeps the receiver alive. finish runs in finally, whether or not decide
            // fails.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    decide(context, deviceId, pubkey, grant)
                } finally {
                    pending.finish()
                }
            }
        }
    }

    // ── Worker ───────────────────────────────────────────────

    class Worker(appContext: Context, params: WorkerParameters) :
        CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            val id = CercaIdentityStore.identity.value
                ?: return Result.success() // sin cuenta → nada
            // Sin correo no se sincroniza.
            if (id.email.isNullOrBlank()) return Result.success()
            val api = CercaApi(token = id.token)
            val key = runCatching { ensureKey(ctx, api, id) }.getOrNull()
                ?: return Result.success() // sin llave todavía: el worker no bloquea
            // Primero bajo, luego subo.
            runCatching { download(ctx, api, key) }
                .onFailure { Log.w(TAG, "download", it) }
            val uploaded = runCatching { upload(ctx, api, key) }
                .getOrElse { Log.w(TAG, "upload", it); false }
            runCatching { notifyPending(ctx, api) }
            // Rutas compartidas.
            runCatching { RouteShareSync.syncAllCircles(ctx, api) }
                .onFailure { Log.w(TAG, "route sync", it) }
            runCatching { RouteShareSync.resyncIfRecipientsChanged(ctx, api) }
                .onFailure { Log.w(TAG, "route resync", it) }
            // Only an upload failure asks for a retry. Download, notification and route failures
            // are only logged.
            return if (uploaded) Result.success() else Result.retry()
        }
    }
}
