package com.pelrolin.cerca.ui

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.family.VaultSync
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Averías de cada coche: prefs `cerca_coche_averias`, clave = círculo, un array JSON de
 * `{id, vehicle_id, text, created_ms, resolved}` que VaultSync sincroniza como "fault".
 */
object FaultsUi {
    private const val PREFS = "cerca_coche_averias"

    private fun load(ctx: Context, circleId: String): MutableList<JSONObject> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(circleId, null) ?: return mutableListOf()
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
    }

    private fun save(ctx: Context, circleId: String, list: List<JSONObject>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(circleId, JSONArray(list).toString()).apply()
        VaultSync.requestSync(ctx)
    }

    /** Textos de las averías sin resolver del coche, de la más antigua a la más nueva. */
    fun openTitles(ctx: Context, circleId: String, vehicleId: String): List<String> =
        load(ctx, circleId).filter { it.optString("vehicle_id") == vehicleId && !it.optBoolean("resolved") }
            .sortedBy { it.optLong("created_ms") }.map { it.optString("text") }

    /** Lista de averías del coche: tocar una la resuelve (o la reabre) o la borra; "Añadir" apunta otra. */
    fun show(act: AppCompatActivity, circleId: String, v: CocheStore.Vehicle, onChanged: () -> Unit) {
        val mine = load(act, circleId).filter { it.optString("vehicle_id") == v.id }.sortedBy { it.optLong("created_ms") }
        val labels = mine.map { (if (it.optBoolean("resolved")) "✅ " else "⚠️ ") + it.optString("text") }
        AlertDialog.Builder(act).setTitle("Averías · ${v.nick}")
            .apply { if (mine.isEmpty()) setMessage("Sin averías apuntadas.") }
            .setItems(labels.toTypedArray()) { _, i -> actions(act, circleId, v, mine[i].optString("id"), onChanged) }
            .setPositiveButton("Añadir") { _, _ -> add(act, circleId, v, onChanged) }
            .setNegativeButton("Cerrar", null).show()
    }

    private fun add(act: AppCompatActivity, circleId: String, v: CocheStore.Vehicle, onChanged: () -> Unit) {
        val input = EditText(act).apply { hint = "Qué le pasa (p. ej. ruido al frenar)" }
        AlertDialog.Builder(act).setTitle("Nueva avería · ${v.nick}").setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isEmpty()) return@setPositiveButton
                val list = load(act, circleId)
                list += JSONObject().put("id", UUID.randomUUID().toString()).put("vehicle_id", v.id)
                    .put("text", text).put("created_ms", System.currentTimeMillis()).put("resolved", false)
                save(act, circleId, list); onChanged()
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun actions(act: AppCompatActivity, circleId: String, v: CocheStore.Vehicle, id: String, onChanged: () -> Unit) {
        val list = load(act, circleId)
        val f = list.firstOrNull { it.optString("id") == id } ?: return
        val resolved = f.optBoolean("resolved")
        AlertDialog.Builder(act).setTitle(f.optString("text"))
            .setItems(arrayOf(if (resolved) "Reabrir" else "Marcar resuelta", "Borrar")) { _, which ->
                if (which == 0) f.put("resolved", !resolved) else list.remove(f)
                save(act, circleId, list); onChanged()
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
