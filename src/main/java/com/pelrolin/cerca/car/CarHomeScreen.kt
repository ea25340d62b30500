package com.pelrolin.cerca.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AgendaTrips
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.service.SosManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla principal del coche: próximo viaje de la agenda, destino
 * probable, apuntar repostaje y gasolineras cercanas (la más barata en
 * 10 km + la más barata cerca). Tocar una fila navega.
 */
class CarHomeScreen(ctx: CarContext) : Screen(ctx) {

    private var fuelRows: List<Row>? = null
    private var fuelNote: String? = null
    private var destinoRow: Row? = null   // destino probable (sugerencia)
    private var agendaRow: Row? = null

    init {
        loadFuel()
        loadAgenda()
        loadDestino()
        // Si cambia el calendario con la pantalla abierta, se recargan la
        // agenda y el destino. Registrado bajo el ciclo de vida del Screen.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val obs = object : android.database.ContentObserver(handler) {
            private var ultimo = 0L
            private var pendiente = false
            override fun onChange(selfChange: Boolean) {
                // Como mucho un redibujo cada 2 s.
                val now = System.currentTimeMillis()
                // Calendar changes arriving within 2000 ms of the last accepted one are deferred,
                // and a single trailing reload runs when that window ends. The first change always
                // passes because ultimo starts at 0.
                if (now - ultimo < 2000) {
                    if (!pendiente) {
                        pendiente = true
                        handler.postDelayed({ pendiente = false; onChange(selfChange) }, 2000 - (now - ultimo))
                    }
                    return
                }
                ultimo = now
                // Both rows are cleared before the redraw, so the old agenda and destination
                // disappear while reloading. If a reload finds nothing, they stay hidden.
                agendaRow = null; destinoRow = null
                invalidate()
                loadAgenda(); loadDestino()
            }
        }
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {
                // Without calendar access, no observer is registered and the agenda never
                // refreshes on its own.
                if (AgendaTrips.canRead(carContext))
                    runCatching {
                        carContext.contentResolver.registerContentObserver(
                            android.provider.CalendarContract.CONTENT_URI, true, obs)
                    }
            }
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // This also runs when registration was skipped or failed, so any error is
                // swallowed.
                runCatching { carContext.contentResolver.unregisterContentObserver(obs) }
                handler.removeCallbacksAndMessages(null)
            }
        })
    }

    /** Destino probable: muestra la primera propuesta (con las demás como
     *  alternativas); al tocarla se confirma y se navega. Sin propuestas
     *  no se muestra nada. */
    private fun loadDestino() {
        lifecycleScope.launch {
            val ps = DestinoProbable.proponer(carContext, false)
            val p = ps.firstOrNull() ?: return@launch
            // Cita de la agenda sin sitio: solo se avisa, no hay a dónde
            // navegar.
            if (p.fuente == "agenda_sin_sitio") {
                destinoRow = Row.Builder()
                    .setTitle("Tu cita: ${p.name}")
                    .addText(p.porque)
                    .setImage(CarBits.icon(carContext, R.drawable.ms_event))
                    .build()
                invalidate()
                return@launch
            }
            // Las alternativas van en la misma fila: "Vas a X · o Y".
            val otros = ps.drop(1).joinToString(" o ") { it.name }
            destinoRow = Row.Builder()
                .setTitle("¿Vas a ${p.name}?" + (p.driveMin?.let { " · $it min" } ?: ""))
                .addText(p.porque + (if (otros.isNotBlank()) " · o $otros" else ""))
                .setImage(CarBits.icon(carContext,
                    if (p.fuente == "casa") R.drawable.ms_home else R.drawable.ms_route))
                .setOnClickListener {
                    // Confirmation runs in its own coroutine, so navigation starts without waiting
                    // for it.
                    lifecycleScope.launch { DestinoProbable.confirmar(carContext, p) }
                    CarBits.navigate(carContext, p.lat, p.lng)
                }
                .build()
            invalidate()
        }
    }

    /** El viaje más próximo de la agenda, con la hora de salida si la hay.
     *  Tap = navegar. */

    private fun loadAgenda() {
        // Without calendar access, agendaRow stays null and no agenda row appears.
        if (!AgendaTrips.canRead(carContext)) return
        lifecycleScope.launch {
            val here = SosManager.lastLocation(carContext)
            val trips = withContext(Dispatchers.IO) { AgendaTrips.upcoming(carContext, 12, here?.latitude, here?.longitude) }
            val t = trips.firstOrNull() ?: return@launch
            val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale("es", "ES"))
            val leave = t.leaveAtMs
            // All-day events show "hoy" instead of a start time.
            val hora = if (t.allDay) "hoy" else fmt.format(java.util.Date(t.startMs))
            agendaRow = Row.Builder()
                .setTitle("${t.title} · $hora")
                .addText(t.place +
                    (t.driveMin?.let { " · $it min" } ?: "") +
                    (leave?.let { if (it <= System.currentTimeMillis()) " · sal ya"
                                  else " · sal a las ${fmt.format(java.util.Date(it))}" } ?: ""))
                .setImage(CarBits.icon(carContext, R.drawable.ms_event))
                .setOnClickListener { CarBits.navigate(carContext, t.lat, t.lng) }
                .build()
            invalidate()
        }
    }



    private fun loadFuel() {
        // Both are reset so onGetTemplate shows "Buscando gasolineras…" until the coroutine fills
        // one of them in.
        fuelRows = null
        fuelNote = null
        lifecycleScope.launch {
            // Combustibles de los coches; sin coches, g95 por defecto.
            val keys = GasolinaModule.fuelKeysForCars(carContext).ifEmpty { listOf("g95") }

            val loc = SosManager.lastLocation(carContext)
            if (loc == null) {
                fuelNote = "No sé dónde estás"
                invalidate()
                return@launch
            }

            // Una consulta en paralelo por combustible; las que fallan se
            // descartan. Cada combustible da una o dos filas con su
            // etiqueta.
            val results = withContext(Dispatchers.IO) {
                keys.map { fk ->
                    async { runCatching { GasolinaModule.bestTwo(loc.latitude, loc.longitude, fk) }.getOrNull() }
                }.awaitAll().filterNotNull()
            }

            fuelRows = results.flatMap { b ->
                val label = b.result.fuelLabel
                // Exact coordinate equality means near and cheapest are the same station, so one
                // merged row replaces two.
                if (b.near.lat == b.cheapest.lat && b.near.lon == b.cheapest.lon) {
                    listOf(fuelRow(label, b.cheapest, "la más barata y está cerca"))  // colapso
                } else {
                    listOf(
                        fuelRow(label, b.cheapest, "la más barata en 10 km"),
                        fuelRow(label, b.near, "la más barata cerca"),
                    )
                }
            }
            // Each surviving result yields one or two rows, so fuelRows is empty only when every
            // query failed. That case needs this note to avoid a blank "Gasolineras" row.
            if (results.isEmpty()) fuelNote = "Sin precios ahora mismo"
            invalidate()
        }
    }

    private fun fuelRow(label: String, s: GasolinaModule.Station, why: String): Row {
        return Row.Builder()
            .setTitle("$label · ${CarBits.dec(s.price, 3)} €")
            .addText("${s.rotulo.pretty()} · a ${CarBits.dec(s.distKm, 1)} km · $why")
            .setImage(CarBits.icon(carContext, R.drawable.ms_local_gas_station))
            .setOnClickListener {
                // Rows with infinite or NaN coordinates stay visible, but tapping them does
                // nothing.
                if (!s.lat.isInfinite() && !s.lat.isNaN() && !s.lon.isInfinite() && !s.lon.isNaN()) {
                    CarBits.navigate(carContext, s.lat, s.lon)
                }
            }
            .build()
    }

    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()

        val cars = TripCarAssigner.allCars(carContext)

        // Próximo trayecto de la agenda.
        agendaRow?.let { list.addItem(it) }
        // Destino probable. Un toque = confirmar y navegar.
        destinoRow?.let { list.addItem(it) }
        // Apuntar repostaje; solo se abre si hay algún coche.
        list.addItem(
            Row.Builder()
                .setTitle("Apuntar repostaje")
                .addText(if (cars.isEmpty()) "Primero añade tu coche en Cerca, en el móvil"
                         else "Km, litros y precio en unos toques")
                .setImage(CarBits.icon(carContext, R.drawable.ms_edit))
                .setBrowsable(cars.isNotEmpty())
                .setOnClickListener {
                    // cars is read when the template is built, so this check matches setBrowsable
                    // for the same frame.
                    if (cars.isNotEmpty()) screenManager.push(RefuelFlow.start(carContext))
                }
                .build()
        )

        val rows = fuelRows
        // Three states apply. Both rows and note null means still loading. Null or empty rows with
        // a note shows the note. Otherwise the rows are shown. A missing location leaves fuelRows
        // null but sets fuelNote, so it lands in the second branch.
        if (rows == null && fuelNote == null) {
            list.addItem(Row.Builder().setTitle("Buscando gasolineras…").build())
        } else if (rows.isNullOrEmpty()) {
            list.addItem(Row.Builder().setTitle("Gasolineras")
                .addText(fuelNote ?: "").build())
        } else {
            rows.forEach { list.addItem(it) }
        }

        return ListTemplate.Builder()
            .setTitle("Cerca")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(list.build())
            .build()
    }

    /**
     * "ESTACION DEL NORTE" becomes "Estacion Del Norte". Words are split on single spaces only.
     */
    private fun String.pretty(): String = lowercase()
        .split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.titlecase() } }
}
