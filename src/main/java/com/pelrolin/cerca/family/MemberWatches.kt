package com.pelrolin.cerca.family

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * Notificaciones por MIEMBRO ("avísame cuando llegue X / cuando salga X").
 *
 * Las reglas se guardan en local y se sincronizan con el servidor vía WorkManager
 * (unique queue + REPLACE) al guardar.
 *
 * Presencia: los pushes de miembro se reenvían a Automatizaciones con un broadcast
 * explícito protegido por `permission.AUTOMATIONS`.
 */
object MemberWatches {
    private const val PREFS = "cerca_member_watches"
    const val ACTION_SYNC = "com.pelrolin.cerca.WATCH_SYNC"
    private const val AUTO_EVENT = "com.pelrolin.automatizaciones.EVENT"
    private const val AUTO_PKG = "com.pelrolin.automatizaciones"
    private const val TAG = "MemberWatches"

    fun save(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("watches", json).apply()
        val req = OneTimeWorkRequest.Builder(Worker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork("member_watches", ExistingWorkPolicy.REPLACE, req)
    }

    /** Reenvía a Automatizaciones un push de miembro (canal "member"). */
    fun onPush(ctx: Context, data: Map<String, String>) {
        val i = Intent(AUTO_EVENT).setPackage(AUTO_PKG)
            .putExtra("type", "member")
            .putExtra("key", data["key"].orEmpty())
            .putExtra("state", data["state"].orEmpty())
            .putExtra("member", data["member"].orEmpty())
            .putExtra("place", data["place"].orEmpty())
        ctx.sendBroadcast(i, "com.pelrolin.permission.AUTOMATIONS")
    }

    class SyncReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_SYNC) return
            val json = intent.getStringExtra("json") ?: return
            save(context, json)
        }
    }

    class Worker(appContext: Context, params: WorkerParameters) :
        CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("watches", null) ?: return Result.success()
            val id = CercaIdentityStore.identity.value ?: return Result.success()
            if (!id.registered || id.token.isBlank()) return Result.success()
            val watches = runCatching { JSONArray(json) }.getOrNull() ?: return Result.success()
            val api = CercaApi(token = id.token)
            return api.syncMemberWatches(watches).fold(
                onSuccess = { Log.i(TAG, "sync ${watches.length()}: $it"); Result.success() },
                onFailure = { Log.w(TAG, "sync", it); if (runAttemptCount < 8) Result.retry() else Result.failure() },
            )
        }
    }

    /**
     * Miembros de todos los círculos (salvo este dispositivo) como
     * (deviceId, nombre, avatar), ordenados por nombre sin distinguir mayúsculas.
     * Lista vacía si no hay token o la identidad no está registrada.
     */
    suspend fun members(context: Context): List<Triple<String, String, String>> {
        val p = context.getSharedPreferences("cerca_identity", Context.MODE_PRIVATE)
        val token = p.getString("token", null)?.takeIf {
            p.getBoolean("registered", false)
        } ?: return emptyList()
        val my = p.getString("device_id", null)
        val api = CercaApi(token = token)
        val out = LinkedHashMap<String, Triple<String, String, String>>()
        withTimeoutOrNull(8_000) { // interfaz: que no cuelgue nunca
            for (c in api.listCircles().getOrNull().orEmpty())
                for (m in api.circleMembers(c.circleId).getOrNull().orEmpty())
                    if (m.deviceId != my && m.deviceId !in out)
                        out[m.deviceId] = Triple(m.deviceId, m.displayName, m.avatarUrl.orEmpty())
        }
        return out.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.second })
    }
}
