package com.pelrolin.cerca.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Silencio automático en los hospitales.
 *
 * Quien silencia es la app Automatizaciones: Cerca le mantiene una automatización por cada
 * sitio marcado como hospital y le avisa cada vez que entras o sales de uno.
 *
 * Todo va a `com.pelrolin.automatizaciones` por broadcast explícito con el permiso
 * `com.pelrolin.permission.AUTOMATIONS`. Sólo se le avisa si está instalada.
 */
object HospitalQuiet {

    private const val TAG = "HospitalQuiet"

    private const val PKG = "com.pelrolin.automatizaciones"
    private const val PERMISSION = "com.pelrolin.permission.AUTOMATIONS"
    private const val ID_PREFIX = "cerca-hospital-"
    private val LIST_URI = Uri.parse("content://$PKG/automations")

    /** Icono que identifica un sitio como hospital. */
    const val ICON = "hospital"

    /** Nombre que llevan las automatizaciones que generamos. Con él se reconoce en [build] si
     *  el nombre sigue siendo el nuestro o lo ha cambiado el usuario. */
    private const val NAME_PREFIX = "En el hospital"

    fun isHospital(p: PlaceEntity): Boolean = p.icon == ICON

    private fun idFor(placeId: Long) = "$ID_PREFIX$placeId"

    /**
     * getPackageInfo throws when the package is absent, which becomes false here.
     */
    private fun installed(ctx: Context): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(PKG, 0) }.isSuccess

    /**
     * Deja en Automatizaciones EXACTAMENTE una automatización por cada hospital de Cerca.
     * Idempotente: se puede llamar cada vez que cambie la lista de sitios.
     */
    suspend fun sync(ctx: Context) {
        if (!installed(ctx)) return
        val repo = ParkingRepository.get(ctx)
        val hospitals = repo.allPlaces().filter { isHospital(it) }
        // If the provider can't be read, nothing is saved or deleted.
        val existing = existing(ctx) ?: return
        for (p in hospitals) {
            val id = idFor(p.id)
            val want = build(p, existing[id])
            // No se manda un guardado si no ha cambiado nada.
            if (existing[id]?.let { same(it, want) } == true) continue
            send(
                ctx,
                Intent("$PKG.SAVE").putExtra("json", want.toString()),
            )
            Log.i(TAG, "${p.name}: automatización ${if (id in existing) "actualizada" else "creada"}")
        }
        // Los sitios que ya no son hospital: fuera.
        val keep = hospitals.map { idFor(it.id) }.toSet()
        // These are ids Automatizaciones still holds for places that are no longer hospitals, or
        // that no longer exist in the repository.
        for (id in existing.keys - keep) {
            send(ctx, Intent("$PKG.DELETE").putExtra("id", id))
            Log.i(TAG, "$id: el sitio ya no es un hospital, automatización borrada")
        }
    }

    /**
     * Avisa a Automatizaciones de que se ha entrado en uno de nuestros hospitales o se ha
     * salido de él.
     */
    fun onTransition(ctx: Context, place: PlaceEntity, entered: Boolean) {
        // Places not marked as hospitals never produce an event.
        if (!isHospital(place) || !installed(ctx)) return
        send(
            ctx,
            Intent("$PKG.EVENT")
                .putExtra("type", "place")
                .putExtra("key", idFor(place.id))
                .putExtra("state", if (entered) "enter" else "exit"),
        )
    }

    private fun send(ctx: Context, intent: Intent) {
        try {
            // Explícito y con permiso: sólo lo recibe Automatizaciones.
            ctx.sendBroadcast(intent.setPackage(PKG), PERMISSION)
        } catch (t: Throwable) {
            Log.w(TAG, "no se pudo avisar a Automatizaciones", t)
        }
    }

    /** Qué tiene ahora Automatizaciones, indexado por id. */
    private fun existing(ctx: Context): Map<String, JSONObject>? = try {
        ctx.contentResolver.query(LIST_URI, null, null, null, null)?.use { c ->
            buildMap {
                while (c.moveToNext()) {
                    // Rows without an id are skipped.
                    val id = c.getString(c.getColumnIndexOrThrow("id")) ?: continue
                    // Only ids with our prefix are listed, so the delete loop below never touches
                    // automations that Cerca did not create.
                    if (!id.startsWith(ID_PREFIX)) continue
                    put(id, JSONObject(c.getString(c.getColumnIndexOrThrow("json"))))
                }
            }
        }
    } catch (t: Throwable) {
        // Sin acceso al proveedor no sabemos qué borrar. Antes de vaciar la lista a ciegas,
        // mejor no tocar nada.
        null
    }

    // ── la automatización en sí ─────────────────────────────────────────────

    private fun volume(stream: String, percent: Int) =
        JSONObject().put("type", "volume").put("stream", stream).put("percent", percent)

    private fun defaultActions(): JSONArray = JSONArray()
        .put(volume("MEDIA", 0))
        .put(volume("RING", 0))
        .put(volume("NOTIFICATION", 0))
        .put(volume("ALARM", 0))
        // Y el timbre en modo vibración.
        .put(JSONObject().put("type", "step").put("step", "ringer")
            .put("p", JSONObject().put("mode", "vibrate")))

    /**
     * Monta la automatización en el formato que lee Automatizaciones:
     *
     *   disparador = { "type": "event", "event": "place", "p": { params } }
     *   acción     = { "type": "volume", "stream": "MEDIA", "percent": N }
     *   acción     = { "type": "step", "step": "ringer", "p": { "mode": "vibrate" } }
     *
     * Si ya existía una ([old]), se conservan su estado, sus condiciones y sus acciones.
     */
    private fun build(p: PlaceEntity, old: JSONObject?): JSONObject {
        // The radius is rounded to the nearest 25 and kept within 50–1000. For example, 137
        // becomes 125 (137/25 = 5.48, rounded to 5), 10 becomes 50 and 1400 becomes 1000.
        val r = PlaceExitConfirm.effectiveRadius(p.radiusM)
            .let { (Math.round(it / 25f) * 25).coerceIn(50, 1000) }

        // `where` va como lat;lng;nombre, así que el nombre no puede llevar ';'.
        val where = "%.6f;%.6f;%s".format(Locale.US, p.lat, p.lng, p.name.replace(";", ","))
        val trigger = JSONObject().put("type", "event").put("event", "place").put(
            "p",
            JSONObject()
                .put("state", "enter")
                .put("where", where)
                .put("radius", r.toString())
                .put("restore", "yes")
                // El id del sitio en Cerca.
                .put("cerca", p.id.toString()),
        )

        // El nombre es lo que se muestra en la lista de Automatizaciones. Si el usuario la ha
        // renombrado, se respeta su nombre; si sigue siendo el nuestro, se rehace con el del sitio.
        val oldName = old?.optString("name").orEmpty()
        // Any name still starting with the prefix is rebuilt from the place name. Any other name
        // is kept.
        val name = if (old == null || oldName.startsWith(NAME_PREFIX)) "$NAME_PREFIX ${p.name}: volumen a 0 y vibración" else oldName

        return JSONObject()
            .put("id", idFor(p.id))
            .put("name", name)
            .put("enabled", old?.optBoolean("enabled", true) ?: true)
            .put("lastRunAt", old?.optLong("lastRunAt") ?: 0L)
            .put("lastResult", old?.optString("lastResult") ?: "")
            .put("trigger", trigger)
            .put("conditions", old?.optJSONArray("conditions") ?: JSONArray())
            // Las acciones se reponen si faltan, están vacías o son las de la versión antigua.
            .put("actions", old?.optJSONArray("actions")
                ?.takeIf { it.length() > 0 && !isOld206(it) } ?: defaultActions())
    }

    /**
     * Reconoce las acciones de una versión anterior: cinco acciones cuyas cuatro primeras
     * ponen el volumen a 15, 15, 15 y 25 %.
     */
    private fun isOld206(a: JSONArray?): Boolean {
        if (a == null || a.length() != 5) return false
        // A missing object or a missing percent gives null or -1, so that list can never match.
        val pct = (0..3).map { a.optJSONObject(it)?.optInt("percent", -1) }
        return pct == listOf(15, 15, 15, 25)
    }

    /**
     * ¿Está ya la que queremos? Se comparan el nombre y los parámetros del disparador; una
     * con las acciones de la versión antigua nunca se da por buena.
     */
    private fun same(a: JSONObject, b: JSONObject): Boolean {
        // Only the name and the trigger parameters are compared. A change that touches only
        // actions or conditions does not trigger a save.
        if (a.optString("name") != b.optString("name")) return false
        if (a.optJSONArray("actions")?.takeIf { it.length() > 0 && !isOld206(it) } == null) return false
        return params(a) == params(b)
    }

    /** Los parámetros del disparador como mapa clave → texto, para poder compararlos. */
    private fun params(a: JSONObject): Map<String, String> {
        val p = a.optJSONObject("trigger")?.optJSONObject("p") ?: return emptyMap()
        // optString turns every value into text, and the map ignores key order. So two triggers
        // that differ only in those ways compare equal.
        return p.keys().asSequence().associateWith { p.optString(it) }
    }
}
