/*
 * Lets a circle admin assign cars to members through the Cerca server API, and copies the cars
 * assigned to the current user into that user's local CocheStore list. show loads the circle's
 * vehicles and the edit permission. It first delivers any pending cars for the current user, then
 * shows either a notice or a list whose items lead to editing or removal. edit fetches the members
 * and passes them to editWith, which builds the form and sends a JSON save or delete through
 * saveCircleVehicle. Each server-facing entry point rebuilds the API from CercaIdentityStore and
 * stops silently when there is no identity.
 */
package com.pelrolin.cerca.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope

import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Coches que el administrador del círculo da de alta a los miembros. Solo quien puede
 * editar gestiona la lista (añadir, corregir, quitar); el resto recibe un aviso.
 *
 * Cuando el admin le asigna uno a un miembro, `deliverMine` lo baja a "mis coches" de ese
 * miembro y lo marca como entregado en el servidor.
 */
object FamilyCarsUi {

    /**
     * Builds a new CercaApi from the current identity's token on every call. Null means nobody is
     * signed in, and every caller stops on it.
     */
    private fun api(): CercaApi? =
        CercaIdentityStore.identity.value?.let { CercaApi(token = it.token) }

    fun show(act: Activity, scope: LifecycleCoroutineScope, circleId: String, onMyCarsChanged: () -> Unit = {}) {
        val api = api() ?: return
        scope.launch {
            val res = api.circleVehicles(circleId)
            // On failure only the toast runs, so no delivery happens and no dialog opens.
            if (res.isFailure) { Toast.makeText(act, "No se pudo cargar la lista", Toast.LENGTH_LONG).show(); return@launch }
            // getOrThrow cannot throw here because failure was handled above. The pair holds the
            // vehicle list and whether this user may edit it.
            val (cars, canEdit) = res.getOrThrow()
            // Checked after the network call, since the activity may be closing by the time the
            // call returns. In that case no dialog is built on it.
            if (act.isFinishing) return@launch
            // Aprovecha la carga para que los coches asignados a mí bajen solos a mis coches.
            if (deliverMine(act, circleId, cars)) onMyCarsChanged()
            // Solo el administrador gestiona los coches de los demás.
            if (!canEdit) {
                AlertDialog.Builder(act)
                    .setTitle("Añadir coche a un miembro")
                    .setMessage("Solo el administrador del círculo puede dar de alta coches a los demás. Tus coches los añades tú con el botón +.")
                    .setPositiveButton("Entendido", null)
                    .show()
                return@launch
            }
            // With a null assignedName, a pending car called Golf becomes "Golf  ·  para un
            // miembro" on the first line and "Pendiente de que abra Cerca" on the second.
            val labels = cars.map { c ->
                val linea1 = c.nick
                val linea2 = "·  para ${c.assignedName ?: "un miembro"}"
                val linea3 = if (c.delivered) "Ya en sus coches" else "Pendiente de que abra Cerca"
                "$linea1  $linea2\n$linea3"
            }
            val b = AlertDialog.Builder(act)
                .setTitle("Coches añadidos a los miembros")
                .setMessage(if (cars.isEmpty()) "Puedes darle de alta el coche a alguien del círculo; le aparecerá en sus coches." else null)
            if (cars.isNotEmpty()) {
                // w is the tapped index. It lines up with cars because labels were mapped from
                // cars in the same order.
                b.setItems(labels.toTypedArray()) { _, w ->
                    val c = cars[w]
                    // Los pendientes de entrega se pueden corregir o reasignar; los ya
                    // entregados solo se quitan de esta lista.
                    if (!c.delivered) edit(act, scope, circleId, c)
                    else AlertDialog.Builder(act)
                        .setTitle("Quitar ${c.nick} de la lista")
                        .setMessage("El coche sigue en los coches de ${c.assignedName ?: "esa persona"}; solo desaparece de esta lista.")
                        .setPositiveButton("Quitar") { _, _ ->
                            scope.launch {
                                // The delete request carries only vehicle_id and delete=true. The
                                // list dialog is not reloaded, so the change appears the next time
                                // show runs.
                                val r = api.saveCircleVehicle(circleId, JSONObject().put("vehicle_id", c.vehicleId).put("delete", true))
                                Toast.makeText(act, if (r.isSuccess) "Quitado de la lista" else "No se pudo quitar", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
            }
            // Siempre se puede dar de alta uno nuevo, aunque la lista esté vacía.
            b.setPositiveButton("Añadir coche a un miembro") { _, _ -> edit(act, scope, circleId, null) }
                .setNegativeButton("Cerrar", null)
                .show()
        }
    }

    /** Baja a mis coches los que el admin del círculo me ha asignado y aún no están
     *  entregados, y los marca entregados en el servidor. Devuelve si se añadió alguno.
     *
     *  Si ya tengo un coche con el mismo nombre (sin distinguir mayúsculas ni espacios
     *  alrededor), no se duplica. */
    suspend fun deliverMine(ctx: Context, circleId: String, cars: List<CercaApi.FamilyCar>): Boolean {
        // Without a user uuid nothing can match assignedUserId, so it returns false before
        // touching the store or the server.
        val me = CercaIdentityStore.identity.value?.userUuid ?: return false
        var added = false
        for (f in cars.filter { it.assignedUserId == me && !it.delivered }) {
            // The store is reloaded inside the loop so that a car added earlier in the loop counts
            // for the duplicate check. For example, two pending cars both named "Golf" add only
            // one.
            val mine = CocheStore.load(ctx, circleId)
            // Both names are trimmed and compared ignoring case, so " golf " matches "Golf".
            val yaLoTengo = mine.any { it.nick.trim().equals(f.nick.trim(), ignoreCase = true) }
            if (!yaLoTengo) {
                val ahora = System.currentTimeMillis()
                // The positional "", 0, 0 fill the constructor parameters between nick and
                // kmUpdatedMs. Both time fields share the same instant.
                CocheStore.add(ctx, circleId, CocheStore.Vehicle(
                    id = UUID.randomUUID().toString(), nick = f.nick, "", 0, 0,
                    kmUpdatedMs = ahora, createdAtMs = ahora,
                    body = CocheStore.Body.fromKey(f.body),
                    paint = CocheStore.Paint.fromKey(f.color),
                ))
                added = true
            }
            // The car is marked delivered even when it was skipped as a duplicate, so it stops
            // showing as pending. The result is ignored: if the mark fails, the car stays pending
            // and the next run repeats the name check.
            api()?.saveCircleVehicle(circleId, JSONObject().put("vehicle_id", f.vehicleId).put("delivered", true))
        }
        return added
    }

    /** Baja los coches que el admin me ha asignado y avisa si se añadió alguno. */
    fun refreshLinked(act: Activity, scope: LifecycleCoroutineScope, circleId: String, onChanged: () -> Unit) {
        val api = api() ?: return
        scope.launch {
            // A failed load or a missing identity ends here with no message, unlike show, which
            // shows a toast.
            val cars = api.circleVehicles(circleId).getOrNull()?.first ?: return@launch
            if (deliverMine(act, circleId, cars)) {
                Toast.makeText(act, "El administrador te ha añadido un coche", Toast.LENGTH_LONG).show()
                onChanged()
            }
        }
    }

    private fun edit(act: Activity, scope: LifecycleCoroutineScope, circleId: String, car: CercaApi.FamilyCar?) {
        val api = api() ?: return
        scope.launch {
            // Members without a userId are dropped because the save request needs
            // assigned_user_id. An empty remainder ends with a toast.
            val members = (api.circleUsers(circleId).getOrNull() ?: emptyList()).filter { it.userId != null }
            if (members.isEmpty()) { Toast.makeText(act, "No se pudo cargar la lista de miembros", Toast.LENGTH_LONG).show(); return@launch }
            editWith(act, scope, circleId, car, members)
        }
    }

    private fun editWith(act: Activity, scope: LifecycleCoroutineScope, circleId: String, car: CercaApi.FamilyCar?, members: List<CercaApi.CircleUser>) {
        val d = act.resources.displayMetrics.density
        val bodies = CocheStore.Body.values()
        val paints = CocheStore.Paint.values()

        val ownerSp = Spinner(act).apply {
            adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, members.map { it.displayName })
            // When nobody matches, as with a new car whose car is null, indexOfFirst gives -1,
            // which is coerced to the first member.
            setSelection(members.indexOfFirst { it.userId == car?.assignedUserId }.coerceAtLeast(0))
        }
        val nick = EditText(act).apply { hint = "Nombre (Golf, Fiat Tipo…)"; setText(car?.nick ?: "") }
        val bodySp = Spinner(act).apply {
            adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, bodies.map { it.label })
            // For a new car, the selection is whatever fromKey returns for a null key.
            setSelection(bodies.indexOf(CocheStore.Body.fromKey(car?.body)))
        }
        val paintSp = Spinner(act).apply {
            adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, paints.map { it.label })
            setSelection(paints.indexOf(CocheStore.Paint.fromKey(car?.color)))
        }
        val preview = ImageView(act)
        // bodies and paints are indexed by spinner position because each adapter was built from
        // the same array in the same order.
        fun refresh() {
            preview.setImageDrawable(
                BitmapDrawable(act.resources, VehicleSprites.vehicle(bodies[bodySp.selectedItemPosition], paints[paintSp.selectedItemPosition], d))
            )
            // The sprite bitmap is turned a quarter turn for display. Only the ImageView is
            // rotated, not the bitmap.
            preview.rotation = 90f
        }
        val listener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) = refresh()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        // Both spinners share one listener, so changing either the type or the colour redraws the
        // preview.
        bodySp.onItemSelectedListener = listener; paintSp.onItemSelectedListener = listener
        val box = LinearLayout(act).apply {
            // Sizes are in dp converted with density. For example, 20 dp at density 2.0 gives 40
            // px of padding.
            orientation = LinearLayout.VERTICAL; setPadding((20*d).toInt(), (8*d).toInt(), (20*d).toInt(), 0)
            addView(TextView(act).apply { text = "Le das de alta su propio coche: le aparecerá en sus coches y a partir de ahí es suyo. Si ya tiene uno con ese nombre, no se duplica."; textSize = 12f })
            addView(TextView(act).apply { text = "Para" }); addView(ownerSp)
            addView(nick)
            addView(TextView(act).apply { text = "Tipo" }); addView(bodySp)
            addView(TextView(act).apply { text = "Color" }); addView(paintSp)
            addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (90*d).toInt()))
        }
        // Draws the preview once up front so it appears before any selection event arrives.
        refresh()

        val api = api() ?: return
        val b = AlertDialog.Builder(act)
            .setTitle(if (car == null) "Añadir coche a un miembro" else "Corregir ${car.nick}")
            .setView(box)
            .setPositiveButton(if (car == null) "Añadir" else "Guardar") { _, _ ->
                val n = nick.text.toString().trim()
                // Returning here still lets the dialog dismiss, so the other choices in the form
                // are lost.
                if (n.isEmpty()) { Toast.makeText(act, "Ponle un nombre", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                scope.launch {
                    val j = JSONObject().apply {
                        // vehicle_id is added only when correcting an existing car. It is the only
                        // difference between the add and save requests built here.
                        if (car != null) put("vehicle_id", car.vehicleId)
                        put("nick", n)
                        // body and color are sent as lowercase enum names. These are the same
                        // fields that deliverMine later passes to fromKey.
                        put("body", bodies[bodySp.selectedItemPosition].name.lowercase())
                        put("color", paints[paintSp.selectedItemPosition].name.lowercase())
                        // The owner is read by spinner position from members, which is the
                        // filtered list the adapter was built from.
                        put("assigned_user_id", members[ownerSp.selectedItemPosition].userId)
                    }
                    val r = api.saveCircleVehicle(circleId, j)
                    Toast.makeText(act, if (r.isSuccess) "Hecho: le aparecerá en sus coches" else "No se pudo guardar", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
        // "Anular" appears only for an existing car and sends the same delete request as removal
        // from the list in show.
        if (car != null) b.setNeutralButton("Anular") { _, _ ->
            scope.launch {
                val r = api.saveCircleVehicle(circleId, JSONObject().put("vehicle_id", car.vehicleId).put("delete", true))
                Toast.makeText(act, if (r.isSuccess) "Anulado" else "No se pudo anular", Toast.LENGTH_SHORT).show()
            }
        }
        b.show()
    }
}
