package com.pelrolin.cerca.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.RefuelInput
import com.pelrolin.cerca.service.SosManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Teclado grande del repostaje en el coche: km, litros, precio y total, un
 * campo tras otro. Las teclas van dentro de la rejilla de contenido; la
 * atrás nativa (física/gesto) vuelve al campo anterior. Todo se escribe sin
 * coma y la conversión pasa por RefuelInput.
 */
class KeypadScreen(ctx: CarContext, private val st: RefuelFlow.State) : Screen(ctx) {

    private enum class Phase { KM, LITERS, PRICE, TOTAL }

    private var phase = Phase.KM
    private val typed = StringBuilder()
    /** true = se teclean los km completos; false = solo los últimos tres
     *  dígitos, los miles salen del último valor conocido. */
    private var fullKm = st.seed < 1000
    private var stationLooked = false

    init {
        setMarker("refuel_km")
        // Pide el kilometraje al coche; si llega con el campo de km vacío, se repinta.
        RefuelFlow.askCarMileage(this, st) {
            // The car's value is shown only in the KM phase while nothing is typed, so a repaint
            // is needed only then.
            if (phase == Phase.KM && typed.isEmpty()) invalidate()
        }
        carContext.onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when (phase) {
                        Phase.KM -> screenManager.pop()
                        // Going back clears only the digits being typed. Values already saved in
                        // st stay until next() overwrites them.
                        Phase.LITERS -> { phase = Phase.KM; typed.clear(); invalidate() }
                        Phase.PRICE -> { phase = Phase.LITERS; typed.clear(); invalidate() }
                        Phase.TOTAL -> { phase = Phase.PRICE; typed.clear(); invalidate() }
                    }
                }
            })
    }

    private fun preview(): String = when (phase) {
        Phase.KM -> {
            val car = st.carKm
            when {
                // El coche lo dijo y aún no has tecleado: ese valor vale.
                typed.isEmpty() && car != null ->
                    "${CarBits.km(car)} km · lo dice el coche"
                fullKm -> if (typed.isEmpty()) "Km totales: _"
                          else "${CarBits.km(typed.toString().toInt())} km"
                else -> {
                    // Miles fijos del último valor conocido + lo tecleado.
                    val prefix = (st.seed / 1000).toString()
                    val cells = (prefix + typed.toString().padEnd(3, '_')).toList()
                    "Km  │" + cells.joinToString("│") + "│"
                }
            }
        }
        // Litros: 2 enteros y 2 decimales.
        Phase.LITERS -> "Litros  " + bars(RefuelInput.boxes(typed.toString(), 2, 2))
        Phase.PRICE -> {
            // Sin teclear se propone el precio de la gasolinera cercana.
            val p = st.stationPrice
            if (typed.isEmpty() && p != null) {
                "€/l  " + bars(RefuelInput.boxes(RefuelInput.priceDigits(p), 1, 3)) +
                    "  en ${st.stationName}"
            } else {
                "€/l  " + bars(RefuelInput.boxes(typed.toString(), 1, 3))
            }
        }
        Phase.TOTAL -> {
            // Sin teclear se muestra litros × precio.
            val d = baseDigits()
            // With nothing typed, the cells show litres × price. If that comes to 67.29,
            // baseDigits() is "6729", giving 2 integer and 2 decimal cells.
            val cells = typed.toString().ifEmpty { d }
            "Total €  " + bars(RefuelInput.boxes(cells, d.length - 2, 2)) +
                (if (typed.isEmpty()) "  (sin descuento)" else "")
        }
    }

    /** Litros × precio al céntimo, como dígitos sin punto decimal. */
    private fun baseDigits(): String = String.format(
        java.util.Locale.US, "%.2f", RefuelInput.euros(st.liters, st.price)
    ).replace(".", "")

    /** Rejilla de celdas, '_' donde aún no hay dígito. */
    private fun bars(cells: List<Char?>): String =
        "│" + cells.joinToString("│") { (it ?: '_').toString() } + "│"

    private fun next() {
        val typedStr = typed.toString()
        when (phase) {
            Phase.KM -> {
                val km = if (typedStr.isEmpty()) {
                    // Sin teclear: el valor que dio el coche.
                    st.carKm
                } else {
                    if (fullKm) typedStr.toIntOrNull()
                    else RefuelInput.resolveKm(typedStr, st.seed)
                }
                // A null value (no car reading, or digits that cannot be parsed) or a value of
                // zero or less is refused.
                if (km == null || km <= 0) {
                    CarBits.toast(carContext, "Escribe los km"); return
                }
                st.km = km
                phase = Phase.LITERS
            }
            Phase.LITERS -> {
                val l = RefuelInput.parseLiters(typedStr)
                if (l == null) { CarBits.toast(carContext, "Escribe los litros: 4235 son 42,35"); return }
                st.liters = l
                phase = Phase.PRICE
                lookStation()
            }
            Phase.PRICE -> {
                // Sin teclear vale el precio de la gasolinera cercana.
                val p = if (typedStr.isEmpty()) st.stationPrice
                        else RefuelInput.parsePrice(typedStr)
                if (p == null) { CarBits.toast(carContext, "Escribe el precio: 1589 es 1,589 € y 0969 es 0,969 €"); return }
                st.price = p
                phase = Phase.TOTAL
            }
            Phase.TOTAL -> {
                // Vacío = sin total de ticket aparte.
                st.total = if (typedStr.isEmpty()) null
                    else RefuelInput.parseTotal(typedStr, baseDigits().length - 2)
                        ?.toDouble()
                        ?: run { CarBits.toast(carContext, "Escribe el total del ticket"); return }
                screenManager.push(RefuelFlow.ConfirmScreen(carContext, st))
                // Returning here skips typed.clear(), so the typed total is still there when this
                // screen is shown again.
                return
            }
        }
        // Each new phase starts with an empty field.
        typed.clear()
        invalidate()
    }

    /** Busca una sola vez la gasolinera más cercana (hasta 0,3 km) para
     *  proponer su precio y su nombre. */
    private fun lookStation() {
        // The flag is set before the search runs, so going through LITERS again never starts a
        // second search, even when the first one found nothing.
        if (stationLooked) return
        stationLooked = true
        lifecycleScope.launch {
            // Without a known location no price is proposed, and the price has to be typed.
            val loc = SosManager.lastLocation(carContext) ?: return@launch
            val key = when (st.fuel) {
                CocheStore.FuelType.DIESEL -> "diesel"
                CocheStore.FuelType.GLP -> "glp"
                else -> "g95"
            }
            val s = withContext(Dispatchers.IO) {
                runCatching {
                    GasolinaModule.search(loc.latitude, loc.longitude, 5, key, 50)
                }.getOrNull()?.stations
                    ?.filter { it.distKm <= 0.3 && it.price.isFinite() }
                    ?.minByOrNull { it.distKm }
            } ?: return@launch
            // The name is lowercased, then each space-separated word is capitalised: "GAS NORTE"
            // becomes "Gas Norte".
            st.stationName = s.rotulo.lowercase(Locale.ROOT).split(" ")
                .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase() } }
            st.stationPrice = s.price
            // The price is stored even if the user has already moved past PRICE, but the screen is
            // repainted only while the price is on show.
            if (phase == Phase.PRICE) invalidate()
        }
    }

    /** Tecla de la rejilla con icono grande. */
    private fun key(label: String, onClick: () -> Unit): GridItem =
        GridItem.Builder().setImage(keyIcon(label), 2)
            .setOnClickListener { onClick() }.build()

    /** Disco de color con el dígito, o con una flecha blanca en las teclas
     *  de acción (hacia la izquierda en "Borrar"). */
    private fun keyIcon(label: String): CarIcon {
        val big = label.length == 1
        val b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(
                when (label) {
                    "Siguiente" -> "#1E88E5"
                    "Borrar" -> "#5D4037"
                    "Guardar" -> "#1E88E5"
                    else -> "#37474F"
                }
            )
        }
        // A radius of 78 on a 160 px bitmap leaves a 2 px margin for anti-aliasing.
        c.drawCircle(80f, 80f, 78f, bg)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // Text size 0 for multi-letter labels, because action keys show a drawn arrow instead
            // of their label; only single-character labels count as "big".
            textSize = if (big) 96f else 0f
        }
        if (big) {
            // Shifting the baseline by -(descent + ascent) / 2 centres the glyph vertically on y =
            // 80, since ascent is negative and descent positive.
            c.drawText(label, 80f, 80f - (p.descent() + p.ascent()) / 2, p)
        } else {
            val s = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                strokeWidth = 12f
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            if (label == "Borrar") {
                c.drawLine(115f, 80f, 45f, 80f, s)
                c.drawLine(45f, 80f, 75f, 50f, s)
                c.drawLine(45f, 80f, 75f, 110f, s)
            } else {
                c.drawLine(45f, 80f, 115f, 80f, s)
                c.drawLine(115f, 80f, 85f, 50f, s)
                c.drawLine(115f, 80f, 85f, 110f, s)
            }
        }
        return CarIcon.Builder(IconCompat.createWithBitmap(b)).build()
    }

    /** Filas de cuatro: 1 2 3 Borrar / 4 5 6 0 / 7 8 9 Siguiente. */
    override fun onGetTemplate(): Template {
        val items = ItemList.Builder()
        fun digit(d: String) = key(d) {
            // At most 7 digits per field; further presses are ignored without any message.
            if (typed.length < 7) {
                typed.append(d)
                invalidate()
            }
        }
        val erase = key("Borrar") { if (typed.isNotEmpty()) { typed.setLength(typed.length - 1); invalidate() } }
        // In TOTAL the same key saves and opens the confirmation screen.
        val go = key(if (phase == Phase.TOTAL) "Guardar" else "Siguiente") { next() }
        listOf(
            digit("1"), digit("2"), digit("3"), erase,
            digit("4"), digit("5"), digit("6"), digit("0"),
            digit("7"), digit("8"), digit("9"), go
        ).forEach { items.addItem(it) }

        val strip = ActionStrip.Builder()
        // Alterna entre teclear los km completos o solo los últimos dígitos.
        if (phase == Phase.KM && st.seed >= 1000) {
            strip.addAction(
                Action.Builder().setTitle(
                    if (fullKm) "Solo las últimas" else "Escribirlos todos"
                ).setOnClickListener {
                    fullKm = !fullKm
                    // Typed digits mean something different in each mode, so they are dropped on
                    // switching.
                    typed.clear()
                    invalidate()
                }.build())
        } else {
            // Recuerda cómo se escriben los números sin coma.
            strip.addAction(
                Action.Builder().setTitle("Sin coma").setOnClickListener {
                    CarBits.toast(carContext, when (phase) {
                        Phase.LITERS -> "4235 son 42,35 litros"
                        Phase.TOTAL -> "El total del ticket: 4120 son 41,20 €"
                        else -> "1589 es 1,589 € y 0969 es 0,969 €"
                    })
                }.build())
        }

        return GridTemplate.Builder()
            .setTitle(preview())
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .setActionStrip(strip.build())
            .build()
    }

    companion object {
        /** Celdas de la rejilla que necesita el teclado. */
        const val KEYS = 12
        fun fits(ctx: CarContext): Boolean {
            // Any failure counts as a limit of 0, so the keypad is then reported as not fitting.
            val limit = try {
                ctx.getCarService(ConstraintManager::class.java)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID)
            } catch (e: Exception) { 0 }
            // The second query feeds only the log line; the result depends on limit alone.
            val lim = runCatching {
                ctx.getCarService(ConstraintManager::class.java)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID)
            }.getOrNull()
            Log.i("CercaCar", "límite de rejilla: $lim")
            return limit >= KEYS
        }
    }

}
