/*
 * Builds one scrolling screen where the user reviews and edits their usual destinations, unnamed
 * frequent stops, learned "after a place" chains and explicit rules. pintar loads everything, with
 * destinoResumen running on the IO dispatcher, then empties the vertical box and rebuilds every
 * row. Most actions end by calling pintar again, so the screen is redrawn from stored data after
 * each change. Rows open choice dialogs through opciones, and typed input goes through pedirTexto.
 * The fields mios, iconos and lugares are filled only by pintar and read by nombreDe and
 * elegirDestino, so they stay empty until the first load finishes.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AgendaTrips
import com.pelrolin.cerca.assistant.Cuando
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.assistant.cadenas
import com.pelrolin.cerca.assistant.destinoResumen
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.db.PlaceIcons
import com.pelrolin.cerca.service.PlaceGeofenceManager
import com.pelrolin.cerca.service.SosManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DestinosActivity : BaseActivity() {

    /** Mis sitios (con recuento de viajes), como los da destinoResumen. */
    internal var mios: List<DestinoProbable.Fila> = emptyList()
    /** Icono de cada lugar guardado, por id. */
    internal var iconos: Map<Long, String?> = emptyMap()
    /**
     * Every saved place as last read by pintar. nombreDe resolves "p:id" tokens against this list,
     * so before the first load any such token reads as a deleted place.
     */
    private var lugares: List<PlaceEntity> = emptyList()
    /**
     * The vertical container inside the ScrollView. titulo, fila and boton append to it, and
     * pintar clears it before each rebuild, so it must be set in onCreate before pintar runs.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "A dónde suelo ir"
        // Converts 16 dp to pixels. For example, at density 2.0 this gives 32 px of padding on
        // each side.
        val pad = (16 * resources.displayMetrics.density).toInt()
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        setContentView(ScrollView(this).apply { addView(box) })
        pintar()
    }

    /** Vuelve a leer sitios, cadenas y reglas y rehace la pantalla. */
    fun pintar() {
        lifecycleScope.launch {
            val ctx = this@DestinosActivity
            // Returns two lists: the user's named places with trip data, and unnamed stops
            // (sueltos) that get their own section below.
            val (m, sueltos) = withContext(Dispatchers.IO) { destinoResumen(ctx) }
            val cs = cadenas(ctx)
            // The place list is re-read on every repaint, so names and icons follow edits made
            // through the dialogs.
            lugares = ParkingRepository.get(ctx).allPlaces()
            mios = m
            iconos = lugares.associate { it.id to it.icon }
            val aj = DestinoProbable.ajustes(ctx)
            // The box is cleared only after all reads have finished, so the previous rows stay
            // visible while data loads.
            box.removeAllViews()
            box.addView(SwitchCompat(ctx).apply {
                text = "Aprender de mis viajes"
                isChecked = DestinoProbable.aprender(ctx)
                setOnCheckedChangeListener { _, on -> DestinoProbable.setAprender(ctx, on) }
            })
            titulo("Mis sitios")
            for (f in mios) {
                // Rows without a placeId are skipped, so only saved places get this menu and a
                // usable id for vetoes, ordering and rules.
                val id = f.placeId ?: continue
                val vetado = id in aj.vetados
                fila("${PlaceIcons.emojiOr(f.icon)} ${f.name}${if (vetado) " (no se propone)" else ""}", f.cuando) {
                    opciones(f.name, listOf(
                        "Renombrar" to { pedirTexto("Renombrar «${f.name}»", f.name, RenamePlaceAction(this@DestinosActivity, f)) },
                        "Está donde estoy ahora" to { lifecycleScope.launch { SetPlaceHereAction(this@DestinosActivity, f).perform() } },
                        "Lo moví de sitio" to { pedirTexto("¿Dónde está ahora «${f.name}»?", "Calle, número y pueblo", MoveByAddressAction(this@DestinosActivity, f)) },
                        (if (vetado) "Volver a proponerlo" else "No proponerlo") to {
                            // Flips the veto and repaints, which adds or removes the "(no se
                            // propone)" marker on this row.
                            DestinoProbable.setVetado(ctx, id, !vetado); pintar()
                        },
                        "Proponerlo antes que los demás" to { DestinoProbable.setOrden(ctx, listOf(id) + (aj.orden - id)); pintar() },
                        "Nueva regla después de aquí" to { nuevaRegla("p:$id") },
                    ))
                }
            }
            // Two chained prompts: the name first, then the address. An empty address makes
            // anadirPlace use the current location instead of geocoding.
            boton("Añadir sitio") {
                pedirTexto("Nuevo sitio", "Nombre") { n ->
                    pedirTexto("Dirección de «$n»", "Vacío: donde estás ahora") { d ->
                        lifecycleScope.launch { anadirPlace(d, n); pintar() }
                    }
                }
            }
            if (sueltos.isNotEmpty()) titulo("Sitios sin nombre")
            // Each unnamed stop is identified only by its coordinates, which the actions below
            // pass on for naming, aliasing or ignoring.
            for (f in sueltos) fila(f.name, f.cuando) {
                opciones(f.name, listOf(
                    "Ponerle nombre" to {
                        pedirTexto("Nombre del sitio", f.name) { n -> lifecycleScope.launch { nombrarFila(n, f); pintar() } }
                    },
                    "Es uno de mis sitios" to {
                        // The dialog lists only places with an id, so index w maps straight back
                        // into ps, and that entry's placeId is non-null.
                        val ps = mios.filter { it.placeId != null }
                        AlertDialog.Builder(ctx).setTitle("¿Cuál?")
                            .setItems(ps.map { it.name }.toTypedArray()) { _, w ->
                                DestinoProbable.addAlias(ctx, f.lat, f.lng, ps[w].placeId!!); pintar()
                            }.show()
                    },
                    "No proponerlo nunca" to { DestinoProbable.ignorar(ctx, f.lat, f.lng); pintar() },
                ))
            }
            if (cs.isNotEmpty()) titulo("Después de un sitio")
            for (c in cs) {
                // For example, destinos [("Casa", 3), ("Gym", 1)] becomes "Casa (3), Gym (1)".
                val a = c.destinos.joinToString(", ") { (n, v) -> "$n ($v)" }
                // Shows how often the user went back to the starting point out of all recorded
                // passes, for example "2 de 5".
                fila("Después de ${c.name}", "$a · vuelves a donde saliste ${c.vuelvesAlOrigen} de ${c.veces}") {
                    opciones(c.name, listOf(
                        "Volver siempre a donde salí" to PintarRegla(true, this@DestinosActivity, c),
                        "Elegir a dónde…" to PintarRegla(false, this@DestinosActivity, c),
                    ))
                }
            }
            titulo("Reglas")
            for (r in DestinoProbable.reglas(ctx)) {
                // A despues of "*" means any origin. Otherwise both tokens are turned into
                // readable names by nombreDe, for example a destino of "origen" reads "donde
                // saliste".
                fila("${if (r.despues == "*") "Salga de donde salga" else "Después de ${nombreDe(r.despues)}"} → ${nombreDe(r.destino)}",
                    Cuando.texto(r.dias, r.franja)) {
                    opciones("¿Borrar la regla?", listOf("Borrar" to { DestinoProbable.borrarRegla(ctx, r); pintar() }))
                }
            }
            boton("Nueva regla") { nuevaRegla(null) }
            boton("Olvidar lo aprendido") {
                opciones("¿Olvidar los viajes confirmados?", listOf("Olvidar" to { DestinoProbable.olvidar(ctx); pintar() }))
            }
        }
    }

    /** Nombre legible de un token de regla: "*", "t:icono", "p:id" u "origen". */
    fun nombreDe(token: String): String = when {
        token == "*" -> "cualquier sitio"
        token == "origen" -> "donde saliste"
        // "t:" tokens name a type of place by its icon key. The entry label is shown in lower
        // case, and the raw key is used when PlaceIcons has no entry for it.
        token.startsWith("t:") -> token.removePrefix("t:").let { t ->
            "cualquier " + (PlaceIcons.entryOf(t)?.label?.lowercase() ?: t) }
        else -> lugares.firstOrNull { "p:${it.id}" == token }?.name ?: "un sitio borrado"
    }

    /** Regla nueva: días, franja, origen (si no viene dado) y destino. */
    fun nuevaRegla(despues: String?) {
        // Days are chosen first, then the time slot. The tapped indexes d and h pick the keys
        // (first) from the same lists whose labels (second) were shown.
        AlertDialog.Builder(this).setTitle("¿Qué días?")
            .setItems(Cuando.DIAS.map { it.second }.toTypedArray()) { _, d ->
                AlertDialog.Builder(this).setTitle("¿A qué hora?")
                    .setItems(Cuando.FRANJAS.map { it.second }.toTypedArray()) { _, h ->
                        NuevaReglaFranja(despues, this, Cuando.DIAS[d].first)(Cuando.FRANJAS[h].first)
                    }.show()
            }.show()
    }

    /** Último paso de una regla: a dónde te propone ir; guarda la regla. */
    fun elegirDestino(despues: String, dias: String, franja: String) {
        val guardar: (String) -> Unit = { destino ->
            DestinoProbable.addRegla(this, DestinoProbable.Regla(despues, destino, dias, franja))
            toast("Regla guardada")
            pintar()
        }
        // Each saved place becomes a "p:id" token, followed by "origen". The extra "Otro sitio…"
        // label sits at index opciones.size. For example, with two places, taps 0 and 1 pick a
        // place, 2 picks origen and 3 creates a new place.
        val opciones = mios.mapNotNull { it.placeId }.map { "p:$it" } + "origen"
        AlertDialog.Builder(this).setTitle("¿A dónde?")
            .setItems((opciones.map { nombreDe(it).replaceFirstChar { c -> c.uppercase() } } + "Otro sitio…").toTypedArray()) { _, w ->
                if (w < opciones.size) guardar(opciones[w])
                else pedirTexto("Nombre del sitio", "Nombre", confirmarDireccion(guardar))
            }.show()
    }

    /** Pide un texto en un diálogo; Aceptar lo pasa a onOk. */
    fun pedirTexto(title: String, hint: String, onOk: (String) -> Unit) {
        // The hint is only a placeholder and the field starts empty, so pressing Aceptar without
        // typing passes an empty string to onOk.
        val e = EditText(this).apply { this.hint = hint; inputType = InputType.TYPE_CLASS_TEXT }
        AlertDialog.Builder(this).setTitle(title).setView(e)
            .setPositiveButton("Aceptar") { _, _ -> onOk(e.text.toString()) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Aplica edit al lugar guardado placeId, lo guarda y repinta. */
    suspend fun guardarSitio(placeId: Long, edit: (PlaceEntity) -> PlaceEntity) {
        val repo = ParkingRepository.get(this)
        // If no place has this id, the method returns without saving, refreshing or repainting.
        val p = repo.allPlaces().firstOrNull { it.id == placeId } ?: return
        repo.updatePlace(edit(p))
        PlaceGeofenceManager.refreshAll(this)
        pintar()
    }

    private fun opciones(title: String, items: List<Pair<String, () -> Unit>>) {
        AlertDialog.Builder(this).setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { _, w -> items[w].second() }
            .show()
    }

    private fun titulo(t: String) = box.addView(TextView(this).apply {
        // This padding is in raw pixels, not dp, unlike the box padding set in onCreate.
        text = t; textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0, 32, 0, 8)
    })

    private fun fila(t: String, sub: String, onClick: () -> Unit) = box.addView(TextView(this).apply {
        // A blank sub gives a single-line row. Otherwise sub goes on a second line.
        text = if (sub.isBlank()) t else "$t\n$sub"; textSize = 15f; setPadding(0, 12, 0, 12)
        setOnClickListener { onClick() }
    })

    private fun boton(t: String, onClick: () -> Unit) = box.addView(Button(this).apply {
        text = t; setOnClickListener { onClick() }
    })

    /** Añade un lugar: con la ubicación actual o con una dirección (se geocodifica). */
    private suspend fun anadirPlace(d: String, n: String) {
        // An empty address uses the last known location. Any other text is geocoded on the IO
        // dispatcher. A null from either path shows a toast and creates nothing.
        val ll: Pair<Double, Double>? = if (d.isEmpty()) {
            SosManager.lastLocation(this@DestinosActivity)?.let { Pair(it.latitude, it.longitude) }
        } else {
            withContext(Dispatchers.IO) { AgendaTrips.geocode(this@DestinosActivity, d) }
        }
        if (ll == null) {
            toast(if (d.isEmpty()) "No sé dónde estás" else "No encuentro esa dirección")
            return
        }
        // The id returned by crear is not used on this path.
        crear(n, ll.first, ll.second)
    }

    /** Crea el lugar con el nombre elegido y la ubicación de una fila de destino probable. */
    private suspend fun nombrarFila(n: String, f: DestinoProbable.Fila) {
        crear(n, f.lat, f.lng)
    }

    /** Guarda un lugar con ese nombre y posición y devuelve su id. */
    private suspend fun crear(nombre: String, lat: Double, lng: Double): Long {
        // New places get fixed defaults: a 100 m radius, the parking_blue colour, parking not
        // ignored, no notification on entry, and the current time as the creation time.
        return withContext(Dispatchers.IO) {
            ParkingRepository.get(this@DestinosActivity).insertPlace(
                PlaceEntity(
                    name = nombre, lat = lat, lng = lng, radiusM = 100f,
                    colorArgb = ContextCompat.getColor(this@DestinosActivity, R.color.parking_blue),
                    ignoreParking = false, notifyOnEnter = false, createdMs = System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Pide la dirección del destino con nombre n, la geocodifica, la guarda como lugar
     * y pasa "p:<id>" a guardar.
     */
    private fun confirmarDireccion(guardar: (String) -> Unit): (String) -> Unit = { n ->
        pedirTexto(
            "Dirección de «$n»",
            "Calle, número y pueblo (o nombre del sitio)",
        ) { dir ->
            lifecycleScope.launch {
                val ll = withContext(Dispatchers.IO) {
                    AgendaTrips.geocode(this@DestinosActivity, dir)
                }
                if (ll == null) { toast("No encuentro esa dirección"); return@launch }
                // Uses the same defaults as crear, but keeps the returned id so it can become the
                // rule's destination token.
                val id = withContext(Dispatchers.IO) {
                    ParkingRepository.get(this@DestinosActivity).insertPlace(
                        PlaceEntity(name = n, lat = ll.first, lng = ll.second, radiusM = 100f,
                            colorArgb = ContextCompat.getColor(this@DestinosActivity,
                                R.color.parking_blue), ignoreParking = false, notifyOnEnter = false,
                            createdMs = System.currentTimeMillis())
                    )
                }
                PlaceGeofenceManager.refreshAll(this@DestinosActivity)
                // Uses the same "p:id" token format that nombreDe and elegirDestino use for saved
                // places.
                guardar("p:$id")
            }
        }
    }
}
