package com.pelrolin.cerca.car

import android.content.Context
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Mileage
import androidx.car.app.model.Action
import androidx.car.app.model.InputCallback
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.RefuelInput
import com.pelrolin.cerca.assistant.RefuelReport
import com.pelrolin.cerca.assistant.RefuelSaver
import com.pelrolin.cerca.assistant.RefuelSavings
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.service.SosManager

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Apuntar un repostaje desde la pantalla del coche, paso a paso: coche, combustible (solo bifuel),
 * kilómetros, litros, precio por litro y confirmación. Cada paso pide una sola cifra.
 * Los km se proponen a partir del último estado conocido (o del cuentakilómetros del coche si lo da),
 * y el precio a partir de la estación más cercana (GasolinaModule).
 */
object RefuelFlow {

    /** estado del repostaje en curso, compartido por todas las pantallas del flujo */
    class State(ctx: Context, val car: TripCarAssigner.Car) {
        /**
         * Gasoline and bifuel start as GASOLINA. For bifuel, PickFuelScreen may change it to GLP.
         */
        var fuel: CocheStore.FuelType = when (car.vehicle.fuelType) {
            CocheStore.FuelType.DIESEL -> CocheStore.FuelType.DIESEL
            CocheStore.FuelType.GLP -> CocheStore.FuelType.GLP
            else -> CocheStore.FuelType.GASOLINA      // gasolina y bifuel arrancan en líquido
        }
        /** cuentakilómetros leído del propio coche (car hardware); nulo si no lo da */
        var carKm: Int? = null
        var km: Int = 0
        var liters: Double = 0.0
        var price: Double = 0.0
        /** el total pagado; nulo = calculado de litros × precio */
        var total: Double? = null
        var stationName: String? = null
        var stationPrice: Double? = null   // lo que marca hoy esa estación (GasolinaModule)
        var seed: Int = 0   // km de referencia con los que se completan las últimas cifras tecleadas
        init {
            // This is the highest km among this vehicle's saved refuels, or null when there are
            // none.
            val last = CocheStore.refuelsFor(ctx, car.circleId, car.vehicle.id).maxOfOrNull { it.km }
            seed = RefuelInput.seed(car.vehicle.km, last)
        }
    }

    /** punto de entrada: con un solo coche se salta la elección */
    fun start(ctx: CarContext): Screen {
        val cars = TripCarAssigner.allCars(ctx)
        // Only exactly one car skips the choice. An empty list still goes to PickCarScreen.
        return if (cars.size == 1) afterCar(ctx, State(ctx, cars[0]))
        else PickCarScreen(ctx, cars)
    }

    private fun afterCar(ctx: CarContext, st: State): Screen =
        // bifuel: hay que elegir GLP o gasolina
        if (st.car.vehicle.fuelType == CocheStore.FuelType.BIFUEL_GAS_GLP) PickFuelScreen(ctx, st)
        else numbers(ctx, st)

    /** el teclado propio si cabe en pantalla; si no, la pantalla de km con el teclado del sistema */
    private fun numbers(ctx: CarContext, st: State): Screen =
        if (KeypadScreen.fits(ctx)) KeypadScreen(ctx, st) else KmScreen(ctx, st)

    /** pide al coche su cuentakilómetros y, si lo da, parte de ahí.
     *  Silenciosa si la API del coche es antigua, no hay permiso o el coche no lo da. */
    fun askCarMileage(screen: Screen, st: State, onChange: () -> Unit) {
        val ctx = screen.carContext
        // Below car API level 3 the hardware service is never touched, and the flow carries on
        // with manual entry.
        if (ctx.carAppApiLevel < 3) return
        val perm = "com.google.android.gms.permission.CAR_MILEAGE"
        if (ContextCompat.checkSelfPermission(ctx, perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // el permiso se pide en la pantalla del coche
            runCatching { ctx.requestPermissions(listOf(perm)) { granted, _ -> if (perm in granted) listenMileage(screen, st, onChange) } }
            return
        }
        listenMileage(screen, st, onChange)
    }

    private fun listenMileage(screen: Screen, st: State, onChange: () -> Unit) {
        try {
            val info = screen.carContext.getCarService(CarHardwareManager::class.java).carInfo
            val exec = ContextCompat.getMainExecutor(screen.carContext)
            val listener = OnCarDataAvailableListener<Mileage> { m ->
                val meters = m.odometerMeters
                if (meters.status == CarValue.STATUS_SUCCESS) {
                    // The odometer arrives in metres and is truncated to whole kilometres, so
                    // 123456789 m gives 123456 km. A missing value becomes 0 and is then ignored
                    // by the km > 0 check below.
                    val km = ((meters.value ?: 0f) / 1000f).toInt()   // metros → km enteros
                    Log.i("CercaCar", "cuentakilómetros del coche: $km km")
                    // This runs only for a positive reading that differs from the stored one, so
                    // repeated callbacks with the same value don't re-render. The reading also
                    // replaces the seed, so last-digit entry then resolves against the car's own
                    // odometer.
                    if (km > 0 && st.carKm != km) { st.carKm = km; st.seed = km; onChange() }
                } else Log.i("CercaCar", "el coche no da los km (estado ${meters.status})")
            }
            // Updates are delivered on the main executor, the same thread that reads and
            // re-renders the state.
            info.addMileageListener(exec, listener)
            // se suelta al destruir la pantalla
            screen.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // Removal is wrapped so that a failure while unregistering doesn't escape
                    // onDestroy.
                    runCatching { info.removeMileageListener(listener) }
                }
            })
        } catch (e: Exception) {
            // Any failure getting the hardware service or registering is only logged, and the
            // screen keeps working without the odometer.
            Log.i("CercaCar", "sin cuentakilómetros: ${e.message}")
        }
    }

    /** marcador de la pantalla de kilómetros en la pila */
    const val KM_MARKER = "refuel_km"

    /** Plantilla genérica para pedir un dato numérico con el teclado del sistema. */
    abstract class NumberScreen(ctx: CarContext) : Screen(ctx) {
        protected var error: String? = null
        abstract val title: String
        abstract fun instructions(): String
        abstract fun hint(): String
        abstract fun submit(text: String)
        /** valor con el que llega el campo (p. ej. el precio marcado en la estación) */
        open fun defaultValue(): String? = null
        /** acción lateral opcional (p. ej. "Escribirlos todos" en los km) */
        open fun extraAction(): Action? = null

        override fun onGetTemplate(): Template {
            val method = InputSignInMethod.Builder(object : InputCallback {
                override fun onInputSubmitted(text: String) = submit(text)
            })
                .setHint(hint())
                .setKeyboardType(InputSignInMethod.KEYBOARD_NUMBER)
                .setShowKeyboardByDefault(true)
                .apply { defaultValue()?.let { setDefaultValue(it) } }
                .apply { error?.let { setErrorMessage(it) } }
                .build()
            val b = SignInTemplate.Builder(method)
                .setTitle(title)
                .setInstructions(instructions())
                .setHeaderAction(Action.BACK)
            // The side action is added only when the screen provides one.
            extraAction()?.let { b.addAction(it) }
            return b.build()
        }
    }

    /** último paso: resumen + guardar (o corregir volviendo atrás) */
    class ConfirmScreen(ctx: CarContext, private val st: State) : Screen(ctx) {
        override fun onGetTemplate(): Template {
            val base = RefuelInput.euros(st.liters, st.price)   // importe de litros × precio
            // A paid total, when set, overrides litres × price. The computed amount is still shown
            // next to it.
            val euros = st.total ?: base
            val fuel = if (st.fuel == CocheStore.FuelType.GASOLINA) "Gasolina" else CocheStore.FuelType.label(st.fuel)
            val body = buildString {
                append("${st.car.vehicle.nick} · $fuel\n")
                append("${CarBits.km(st.km)} km\n")
                append("${CarBits.dec(st.liters, 2)} l × ${CarBits.dec(st.price, 3)} € = ${CarBits.dec(base, 2)} €")
                if (st.total != null) append("\nPagado: ${CarBits.dec(euros, 2)} €")
            }
            return MessageTemplate.Builder(body)
                .setTitle("¿Lo guardo?")
                .setHeaderAction(Action.BACK)
                .addAction(Action.Builder().setTitle("Guardar")
                    .setFlags(Action.FLAG_PRIMARY)
                    .setOnClickListener { save(euros) }.build())
                .addAction(Action.Builder().setTitle("Corregir")
                    .setOnClickListener { screenManager.pop() }.build())
                .build()
        }

        private fun save(euros: Double) {
            val r = RefuelSaver.save(carContext.applicationContext, st.car, st.fuel, st.km,
                st.liters, st.price, st.stationName, "apuntado en el coche", st.total)
            // se vuelve a la raíz y el resultado queda encima
            screenManager.popToRoot()
            screenManager.push(ResultScreen(carContext, st, r))
        }
    }

    /** resumen tras guardar: ahorro, consumo, coste/100 km y revisiones */
    class ResultScreen(ctx: CarContext, private val st: State, private val r: CocheStore.Refuel) : Screen(ctx) {
        private var home: String? = null
        init { lifecycleScope.launch {
            // The comparison is computed in the background. The screen re-renders only if it
            // yields a line.
            home = RefuelSavings.vsHome(carContext, RefuelSaver.fuelKey(st.fuel), r.liters, r.euros, st.stationName)
            if (home != null) invalidate()
        } }

        override fun onGetTemplate(): Template {
            val rep = RefuelReport.build(carContext, st.car, r)
            val lines = buildList {
                RefuelSavings.discount(r.liters, st.price, r.euros)?.let { add(it) }
                home?.let { add(it) }
                addAll(rep.consumption)
                rep.costPer100?.let { add(it) }
                // At most two revisions are shown, with a fixed line when there are none.
                addAll(rep.revisions.take(2).ifEmpty { listOf("Revisiones al día") })
            }
            return MessageTemplate.Builder(lines.joinToString(System.lineSeparator()))
                .setTitle("Guardado: ${CarBits.dec(r.euros, 2)} €")
                .setHeaderAction(Action.BACK)
                .addAction(Action.Builder().setTitle("Hecho")
                    .setFlags(Action.FLAG_PRIMARY)
                    .setOnClickListener { screenManager.popToRoot() }.build())
                .build()
        }
    }
    // --- pasos ---

    class PickCarScreen(ctx: CarContext, private val cars: List<TripCarAssigner.Car>) : Screen(ctx) {
        override fun onGetTemplate(): Template {
            val list = ItemList.Builder()
            // Only the first six cars get a row.
            cars.take(6).forEach { c ->
                val sub = listOf(c.vehicle.make, CocheStore.FuelType.label(c.vehicle.fuelType))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                list.addItem(Row.Builder().setTitle(c.vehicle.nick).addText(sub)
                    .setOnClickListener { screenManager.push(afterCar(carContext, State(carContext, c))) }.build())
            }
            return ListTemplate.Builder().setTitle("¿Qué coche?").setHeaderAction(Action.BACK)
                .setSingleList(list.build()).build()
        }
    }

    class PickFuelScreen(ctx: CarContext, private val st: State) : Screen(ctx) {
        override fun onGetTemplate(): Template {
            val list = ItemList.Builder()
            listOf(CocheStore.FuelType.GLP to "GLP", CocheStore.FuelType.GASOLINA to "Gasolina 95").forEach { (f, label) ->
                list.addItem(Row.Builder().setTitle(label)
                    .setOnClickListener { st.fuel = f; screenManager.push(numbers(carContext, st)) }.build())
            }
            return ListTemplate.Builder().setTitle("¿Qué has echado?").setHeaderAction(Action.BACK)
                .setSingleList(list.build()).build()
        }
    }

    class KmScreen(ctx: CarContext, private val st: State, private val fullKm: Boolean = false) : NumberScreen(ctx) {
        init {
            // modo normal: se marca la pantalla en la pila
            if (!fullKm) setMarker(KM_MARKER)
            // si el coche da sus km, no hace falta teclearlos
            if (!fullKm && st.carKm == null) askCarMileage(this, st) { invalidate() }
        }

        override val title = "Kilómetros"
        // con km del coche: solo se confirman. Con semilla de 4+ cifras: las 3 últimas. Si no: los km enteros.
        override fun instructions(): String {
            val carKm = st.carKm
            if (carKm != null) return "Tu coche dice ${CarBits.km(carKm)} km. Si es así, pulsa Intro; si no, escribe las últimas cifras."
            // A seed under 1000 has fewer than four digits, so the full km are asked for.
            if (fullKm || st.seed < 1000) return "Escribe los kilómetros que marca el coche, sin puntos."
            return "Llevas unos ${CarBits.km(st.seed)} km. Escribe solo las 3 últimas cifras del cuentakilómetros: ${RefuelInput.seedPrefix(st.seed)}___"
        }
        override fun hint() = if (!fullKm && st.seed >= 1000) "Últimas 3 cifras" else "Km totales"
        /**
         * Prefilling the car's reading lets Intro confirm it unchanged.
         */
        override fun defaultValue(): String? = st.carKm?.toString()
        /** "Escribirlos todos" en el modo de últimas cifras */
        override fun extraAction(): Action? {
            if (fullKm || st.seed < 1000) return null
            return Action.Builder().setTitle("Escribirlos todos")
                .setOnClickListener(ParkedOnlyOnClickListener.create {
                    screenManager.push(KmScreen(carContext, st, fullKm = true))
                }).build()
        }
        override fun submit(text: String) {
            // Full mode keeps only the digits, so "123.456" gives 123456. A number too large for
            // Int, or no digits at all, gives null.
            val km = if (fullKm) text.filter { it.isDigit() }.toIntOrNull() else RefuelInput.resolveKm(text, st.seed)
            // Null, zero and negative results re-render the same screen with the error instead of
            // moving on.
            if (km == null || km <= 0) { error = "No lo entiendo: escribe solo números"; invalidate(); return }
            st.km = km
            // The full reading becomes the new seed for any later last-digit entry.
            if (fullKm) st.seed = km        // los km completos pasan a ser la referencia
            screenManager.push(LitersScreen(carContext, st))
        }
    }

    class LitersScreen(ctx: CarContext, private val st: State) : NumberScreen(ctx) {
        override val title = "Litros"
        override fun instructions() =
            "${CarBits.km(st.km)} km. Escribe los litros como salen en el surtidor, sin coma: 4235 son 42,35 litros."
        override fun hint() = "Litros"
        override fun submit(text: String) {
            val l = RefuelInput.parseLiters(text)
            if (l == null) { error = "Escribe los litros, por ejemplo 4235"; invalidate(); return }
            st.liters = l
            screenManager.push(PriceScreen(carContext, st))
        }
    }

    class PriceScreen(ctx: CarContext, private val st: State) : NumberScreen(ctx) {
        override val title = "Precio por litro"
        override fun instructions(): String {
            val base = "${CarBits.dec(st.liters, 2)} litros. "
            val p = st.stationPrice   // lo que anuncia esa estación
            return if (p != null) base + "En ${st.stationName} hoy marcan ${CarBits.dec(p, 3)} €. " +
                "Si es ese, pulsa Intro; si no, escribe el tuyo."
                else base + "Escribe el precio sin coma: 1589 son 1,589 €."
        }
        override fun hint() = "Precio"
        /**
         * The price is formatted with a dot regardless of locale, and the dot is then dropped, so
         * 1.589 prefills as "1589", the same form the user types.
         */
        override fun defaultValue(): String? = st.stationPrice?.let { String.format(Locale.US, "%.3f", it).replace(".", "") }
        override fun submit(text: String) {
            val p = RefuelInput.parsePrice(text)
            if (p == null) { error = "Escribe el precio, por ejemplo 1589"; invalidate(); return }
            st.price = p
            screenManager.push(ConfirmScreen(carContext, st))
        }

        init {
            // la estación más cercana (a 300 m como mucho) propone su precio.
            // Silencioso sin ubicación o sin estación cerca.
            lifecycleScope.launch {
                // Without a known location no station is proposed.
                val loc = SosManager.lastLocation(carContext) ?: return@launch
                val near = withContext(Dispatchers.IO) {
                    // A failed search counts as no result, so the price screen stays usable.
                    runCatching { GasolinaModule.search(loc.latitude, loc.longitude, 5, fuelKey(st.fuel), 50) }
                        .getOrNull()?.stations
                        ?.filter { it.distKm <= .3 && !it.price.isInfinite() && !it.price.isNaN() }
                        ?.minByOrNull { it.distKm }
                } ?: return@launch
                // rótulo en minúsculas con cada palabra capitalizada, para leerlo en pantalla
                st.stationName = near.rotulo.lowercase().split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.titlecase() } }
                // Both values are set before invalidate, so the re-render shows the name and the
                // price together.
                st.stationPrice = near.price
                invalidate()
            }
        }
    }

    /**
     * GASOLINA and every other type not listed map to "g95".
     */
    private fun fuelKey(f: CocheStore.FuelType) = when (f) {
        CocheStore.FuelType.DIESEL -> "diesel"
        CocheStore.FuelType.GLP -> "glp"
        else -> "g95"
    }
}
