package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import com.pelrolin.cerca.R
import org.osmdroid.views.MapView
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Modo noche de mapa: aplica un filtro de color INVERTIDO a los tiles claros
 * — quedan oscuros con las calles en claro. Se aplica automáticamente
 * según el sol en la posición dada, con override manual día/noche.
 */
object MapLight {

    enum class Mode(val icon: Int, val label: String) {
        AUTO(R.drawable.ic_brightness_auto, "Luz automática (según el sol)"),
        NIGHT(R.drawable.ic_dark_mode, "Modo noche"),
        DAY(R.drawable.ic_light_mode, "Modo día")
    }

    private const val PREFS = "cerca_map_light"

    /**
     * An unknown stored name makes valueOf throw, so it falls back to AUTO; renaming a constant
     * resets saved choices.
     */
    fun mode(ctx: Context): Mode = runCatching {
        Mode.valueOf(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", "AUTO")!!)
    }.getOrDefault(Mode.AUTO)

    fun cycle(ctx: Context): Mode {
        // Cycles AUTO → NIGHT → DAY → AUTO by ordinal, so reordering the enum changes the
        // sequence.
        val next = Mode.values()[(mode(ctx).ordinal + 1) % Mode.values().size]
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("mode", next.name).apply()
        // Iterates a copy so a listener can add or remove listeners without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it() }
        return next
    }

    // listeners para refrescar al cambiar el modo
    private val listeners = mutableSetOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }

    /** Matriz de color que invierte la imagen (modo noche). */
    private val NIGHT_FILTER: ColorMatrixColorFilter by lazy {
        // Maps each channel c to 235 - 0.92c: white 255 becomes about 0, black becomes 235, so
        // nothing is pure white or black.
        val inv = ColorMatrix(floatArrayOf(
            -0.92f, 0f, 0f, 0f, 235f,
            0f, -0.92f, 0f, 0f, 235f,
            0f, 0f, -0.92f, 0f, 235f,
            0f, 0f, 0f, 1f, 0f))
        val hue = ColorMatrix(floatArrayOf( // rota el tono 180°
            -0.574f, 1.430f, 0.144f, 0f, 0f,
            0.426f, 0.430f, 0.144f, 0f, 0f,
            0.426f, 1.430f, -0.856f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
        val sat = ColorMatrix(); sat.setSaturation(0.55f)   // desatura un poco
        // Applied in order: invert, rotate hue, desaturate. The 180° rotation brings hues flipped
        // by the inversion back near their originals.
        inv.postConcat(hue); inv.postConcat(sat)
        ColorMatrixColorFilter(inv)
    }

    /** Filtro atenuado para la vista satélite de noche: no invierte, solo oscurece. */
    private val NIGHT_SAT_FILTER: ColorMatrixColorFilter by lazy {
        // Maps white 255 to 153.
        val m = ColorMatrix(); m.setScale(0.6f, 0.6f, 0.6f, 1f)   // solo oscurece
        ColorMatrixColorFilter(m)
    }

    /** ¿Debe estar activo el modo noche ahora en esta zona (según el sol y el modo)? */
    fun isNight(ctx: Context, lat: Double, lng: Double, ms: Long): Boolean = when (mode(ctx)) {
        Mode.NIGHT -> true
        Mode.DAY -> false
        // Night begins only once the sun is more than 3° below the horizon, so sunset itself still
        // counts as day.
        Mode.AUTO -> sunAltitude(lat, lng, ms) < -3.0
    }

    private val applied = WeakHashMap<MapView, String>()

    /**
     * Aplica/retira el filtro de noche al TileOverlay del mapa. Sin satélite: invierte los
     * tiles. Con satélite: un filtro ATENUADO que solo oscurece sin invertir.
     */
    fun applyToMap(map: MapView, night: Boolean) {
        val sat = map.tileProvider.tileSource == MapLayerHelper.sourceFor("sat")
        val key = if (!night) "day" else if (sat) "night-sat" else "night"
        // Skips filter work and redraws when nothing changed; the key includes the satellite case,
        // so a layer switch at night reapplies.
        if (applied[map] == key) return
        applied[map] = key
        val tiles = map.overlayManager.tilesOverlay
        tiles.setColorFilter(if (!night) null else if (sat) NIGHT_SAT_FILTER else NIGHT_FILTER)
        // color de "loading" al cargar cada tile
        tiles.loadingBackgroundColor = if (night) Color.parseColor("#1B1F24") else Color.rgb(216, 208, 208)
        map.invalidate()
    }

    /**
     * Altitud solar (grados) de (lat,lng) en el instante [ms].
     */
    fun sunAltitude(lat: Double, lng: Double, ms: Long): Double {
        val rad = PI / 180.0
        // Takes ms as Unix epoch milliseconds; ms = 0 gives d = -10957.5.
        val d = (ms / 86_400_000.0) - 10957.5   // días desde J2000 (2000-01-01 12:00)
        val g = (357.529 + 0.98560028 * d) * rad // anomalía media
        val q = 280.459 + 0.98564736 * d         // longitud media
        val lam = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * rad // longitud eclíptica
        val e = (23.439 - 0.00000036 * d) * rad  // oblicuidad
        val ra = atan2(cos(e) * sin(lam), cos(lam))
        val dec = asin(sin(e) * sin(lam))
        val gmst = (280.46061837 + 360.98564736629 * d) * rad // tiempo sidéreo medio
        val ha = gmst + lng * rad - ra                        // ángulo horario local
        // Result is in [-90, 90]; lng is positive to the east.
        return asin(sin(lat * rad) * sin(dec) + cos(lat * rad) * cos(dec) * cos(ha)) / rad
    }
}
