package com.pelrolin.cerca.assistant

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.AvisosActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Bandeja persistente de avisos del asistente.
 *
 * Diseño:
 *  - SharedPreferences con un JSON array.
 *  - Las alertas HIGH disparan además una notificación push OS.
 *  - LOW/MEDIUM quedan en la bandeja para revisar sin interrumpir.
 */
object NotificationCenter {

    private const val PREFS = "cerca_avisos"
    private const val KEY = "list"
    const val CHANNEL_ID = "cerca_avisos"
    private const val CHANNEL_NAME = "Avisos"
    private const val CHANNEL_DESC = "Notificaciones urgentes de los bots del asistente"

    enum class Severity { LOW, MEDIUM, HIGH }

    data class Aviso(
        val id: String,
        val bot: String,
        val circleId: String?,
        val severity: Severity,
        val title: String,
        val body: String,
        val deepLink: String?,
        val createdAtMs: Long,
        val readAtMs: Long?,
    ) {
        val read: Boolean get() = readAtMs != null
    }

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created only once; after that the system keeps the channel's settings, and the user
        // controls its importance.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = CHANNEL_DESC }
            mgr.createNotificationChannel(ch)
        }
    }

    /**
     * Si ya existe un aviso con el mismo [id], lo actualiza in-place
     * conservando su id, fecha de creación y estado de lectura; si no,
     * lo añade al principio de la bandeja.
     */
    fun emit(
        context: Context,
        bot: String,
        circleId: String?,
        severity: Severity,
        title: String,
        body: String,
        deepLink: String? = null,
        id: String? = null,
    ): Aviso {
        val list = load(context).toMutableList()
        // Without an id, every call gets a fresh UUID and always adds a new entry.
        val realId = id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val existingIdx = list.indexOfFirst { it.id == realId }

        val aviso = if (existingIdx >= 0) {
            val old = list[existingIdx]
            // Actualiza el aviso existente in-place, manteniendo el id
            old.copy(
                bot = bot,
                circleId = circleId,
                severity = severity,
                title = title,
                body = body,
                deepLink = deepLink,
            )
        } else {
            Aviso(
                id = realId,
                bot = bot,
                circleId = circleId,
                severity = severity,
                title = title,
                body = body,
                deepLink = deepLink,
                createdAtMs = now,
                readAtMs = null,
            )
        }

        // Solo re-disparar push OS HIGH si es nuevo o subió a HIGH desde algo más bajo
        val shouldPush = existingIdx < 0 ||
            (severity == Severity.HIGH && list[existingIdx].severity != Severity.HIGH)

        // shouldPush must be computed before this replacement; afterwards list[existingIdx]
        // already holds the new severity, so an upgrade to HIGH would never push.
        if (existingIdx >= 0) {
            list[existingIdx] = aviso
        } else {
            // Front insertion only fixes stored order; listAll sorts by createdAtMs anyway.
            list.add(0, aviso)
        }
        save(context, list)
        refreshUnread(context)

        if (severity == Severity.HIGH && shouldPush && !aviso.read) {
            firePushOs(context, aviso)
        }
        return aviso
    }

    private fun firePushOs(context: Context, a: Aviso) {
        // On API 33+ without the permission, the push is skipped silently; the aviso is already
        // saved in the tray.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel(context)
        val intent = Intent(context, AvisosActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(context, a.id.hashCode(), intent, flags)
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(a.title)
            .setContentText(a.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            // The permission can be revoked after the check above, so a SecurityException here
            // only drops the push.
            NotificationManagerCompat.from(context).notify(a.id.hashCode(), notif)
        } catch (_: SecurityException) {}
    }

    fun listAll(context: Context): List<Aviso> =
        load(context).sortedByDescending { it.createdAtMs }

    fun listUnread(context: Context): List<Aviso> =
        listAll(context).filter { !it.read }

    fun markRead(context: Context, id: String) {
        val list = load(context).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // Unknown ids and avisos already read return without writing, so the first read time is
        // kept.
        if (idx < 0 || list[idx].read) return
        list[idx] = list[idx].copy(readAtMs = System.currentTimeMillis())
        save(context, list)
        refreshUnread(context)
    }

    fun markAllRead(context: Context) {
        val now = System.currentTimeMillis()
        // Avisos already read keep their original readAtMs; only unread ones get now.
        save(context, load(context).map { if (it.read) it else it.copy(readAtMs = now) })
        refreshUnread(context)
    }

    fun delete(context: Context, id: String) {
        save(context, load(context).filter { it.id != id })
        refreshUnread(context)
    }

    /** Limpieza masiva: borra TODOS los avisos ya leídos y deja
     *  intactos los no leídos.
     *  Retorna cuántos se borraron. */
    fun deleteAllRead(context: Context): Int {
        val before = load(context)
        val after  = before.filter { !it.read }
        save(context, after)
        refreshUnread(context)
        // With 5 stored and 2 unread, 3 are removed and 3 is returned.
        return before.size - after.size
    }

    fun refreshUnread(context: Context) {
        // The count is always recomputed from storage, not adjusted incrementally.
        _unreadCount.value = load(context).count { !it.read }
    }

    /**
     * Any parse failure returns an empty list for the whole tray: bad JSON, a missing id, bot or
     * title, or an unknown severity name. The next save then overwrites what was stored.
     */
    private fun load(context: Context): List<Aviso> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Aviso(
                    id = o.getString("id"),
                    bot = o.getString("bot"),
                    circleId = o.optString("circle_id").takeIf { it.isNotBlank() },
                    severity = Severity.valueOf(o.optString("severity", "MEDIUM")),
                    title = o.getString("title"),
                    body = o.optString("body", ""),
                    deepLink = o.optString("deep_link").takeIf { it.isNotBlank() },
                    createdAtMs = o.optLong("created_at_ms", 0),
                    readAtMs = if (o.has("read_at_ms") && !o.isNull("read_at_ms"))
                        o.getLong("read_at_ms") else null,
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun save(context: Context, list: List<Aviso>) {
        val arr = JSONArray()
        for (a in list) {
            val o = JSONObject()
                .put("id", a.id)
                .put("bot", a.bot)
                .put("severity", a.severity.name)
                .put("title", a.title)
                .put("body", a.body)
                .put("created_at_ms", a.createdAtMs)
            if (a.circleId != null) o.put("circle_id", a.circleId)
            if (a.deepLink != null) o.put("deep_link", a.deepLink)
            if (a.readAtMs != null) o.put("read_at_ms", a.readAtMs)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
