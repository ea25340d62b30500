/*
 * Renders top-down vehicle sprites and an animated pedestrian into bitmaps and caches them in one
 * shared map. vehicle() checks the cache first; on a miss, draw() paints the chosen body on a
 * canvas in vector units scaled to pixels, and withHeadlights() may then copy that result into a
 * larger bitmap with light cones drawn behind it. walker() and celebrate() reduce a phase to a
 * frame number, so each frame is drawn once per direction and density. All vector helpers share a
 * single Paint and set its style and colour before each shape.
 */
package com.pelrolin.cerca.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.graphics.PathParser
import com.pelrolin.cerca.assistant.CocheStore
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Sprites vectoriales de vehículos y peatón en vista cenital. Cada carrocería se
// dibuja en su propio lienzo de unidades, se escala a píxeles con el color elegido
// y el bitmap resultante se guarda en caché.
object VehicleSprites {
    // Escala de los sprites de vehículos.
    private const val SCALE = 1.35f
    /**
     * These fixed colours are used on every body whatever paint is chosen, so glass, tyres and
     * lamps look the same on each colour.
     */
    private val GLASS = Color.parseColor("#263238")
    private val WHEEL = Color.parseColor("#1B1B1B")
    private val LIGHT = Color.parseColor("#FFF59D")
    private val TAIL = Color.parseColor("#E53935")

    fun body(key: String?) = CocheStore.Body.fromKey(key)
    fun paint(key: String?) = CocheStore.Paint.fromKey(key)

    /**
     * A single map serves vehicles and both pedestrian animations; the "walk" and "party" prefixes
     * keep the pedestrian keys apart from the vehicle keys.
     */
    private val cache = HashMap<String, Bitmap>()
    fun vehicle(body: CocheStore.Body, paint: CocheStore.Paint, density: Float, night: Boolean = false): Bitmap {
        // Density is part of the key, so the same car at two densities gets two bitmaps; the night
        // flag likewise stores a separate, larger bitmap.
        val key = "${body.name}|${paint.name}|$density|$night"
        return cache.getOrPut(key) {
            val car = draw(body, Color.parseColor(paint.hex), density)
            // On a night miss, only the wrapped bitmap is stored under this key; the plain car
            // bitmap is not cached under its own key.
            if (night) withHeadlights(car, body) else car
        }
    }

    // Haces de luz hacia arriba (dirección de marcha) desde cada faro, con un
    // degradado de amarillo claro casi opaco junto al frontal a transparente.
    private fun withHeadlights(car: Bitmap, body: CocheStore.Body): Bitmap {
        // These widths must match the vbW values in draw(), so u becomes pixels per vector unit.
        // Example: CAR at density 2 is 49 px wide, so u = 49/20 = 2.45.
        val vbW = when (body) {
            CocheStore.Body.MOTO -> 12f
            CocheStore.Body.CAR -> 20f
            else -> 22f
        }
        val u = car.width / vbW
        // Longitud del haz según la carrocería.
        val len = (if (body == CocheStore.Body.MOTO) 34f else 46f) * u
        val spread = len * 0.36f
        val pad = spread
        // Padding equal to spread on each side keeps the widest part of each cone inside the
        // bitmap. The car sits in the centre, so the sprite's centre does not move. Example: w =
        // 49 + 2 × 40.6 ≈ 130.1, and h = 97 + 2 × (112.7 + 14.7) ≈ 351.8.
        val w = car.width + pad * 2
        val h = car.height + (len + 6 * u) * 2
        // toInt() drops the fraction, but left and top come from the float sizes, so the car can
        // sit up to half a pixel off centre.
        val out = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val left = (w - car.width) / 2
        val top = (h - car.height) / 2
        // Los haces parten del frontal del coche.
        val y = top + 1.5f * u
        // The gradient runs from the front of the car up to the cone's end. With CLAMP, anything
        // past y − len takes the last, fully transparent colour.
        val proj = LinearGradient(
            0f, y, 0f, y - len,
            intArrayOf(0xF2FFF9C4.toInt(), 0x73FFF176, 0x00FFF176),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = proj }
        // The inset of 4.6 units matches the lamp centres drawn for CAR (4.6 and 15.4) and VAN
        // (4.6 and 17.4). The motorbike gets one beam on its centre line.
        val lights = if (body == CocheStore.Body.MOTO) listOf(w / 2)
                     else listOf(left + 4.6f * u, left + car.width - 4.6f * u)
        // Each cone is 1.8 units wide at the lamp and 2 × spread wide at its far end. The far end
        // is closed by a curve that bulges forward.
        fun focal(x: Float, spr: Float) {
            val cone = Path().apply {
                moveTo(x - u * 0.9f, y)
                lineTo(x - spr, y - len)
                quadTo(x, y - len - 5 * u, x + spr, y - len)
                lineTo(x + u * 0.9f, y)
                close()
            }
            c.drawPath(cone, p)
        }
        lights.forEach { focal(it, spread) }
        // The car is drawn after the beams, so the body covers the narrow start of each cone.
        c.drawBitmap(car, left, top, null)
        return out
    }

    /**
     * Scales each channel and clamps it to 0–255. Example: a channel of 200 becomes 120 at 0.6;
     * 236 becomes 278 at 1.18, which is clamped to 255.
     */
    private fun shade(c: Int, f: Float): Int = Color.rgb(
        (Color.red(c) * f).roundToInt().coerceIn(0, 255),
        (Color.green(c) * f).roundToInt().coerceIn(0, 255),
        (Color.blue(c) * f).roundToInt().coerceIn(0, 255)
    )

    private fun draw(body: CocheStore.Body, c: Int, density: Float): Bitmap {
        // Vista cenital (arriba = frente). vbW×vbH es el lienzo en unidades vectoriales,
        // wDp×hDp el tamaño del sprite en dp antes de aplicar la escala.
        val (vbW, vbH, wDp, hDp) = when (body) {
            CocheStore.Body.MOTO -> listOf(12f, 30f, 11f, 28f)
            CocheStore.Body.CAR -> listOf(20f, 40f, 18f, 36f)
            CocheStore.Body.VAN -> listOf(22f, 46f, 20f, 42f)
            CocheStore.Body.TRUCK -> listOf(22f, 58f, 20f, 53f)
            CocheStore.Body.CAMPER -> listOf(22f, 50f, 20f, 46f)
        }
        // CAR at density 2 gives round(18 × 1.35 × 2) = 49 by round(36 × 1.35 × 2) = 97 px. The
        // scale is then 2.45 by 2.425, slightly uneven because of rounding.
        val w = (wDp * SCALE * density).roundToInt()
        val h = (hDp * SCALE * density).roundToInt()
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        cv.scale(w / vbW, h / vbH)
        // The Paint is shared, so strokeWidth and alpha set by one step remain for later steps
        // unless reset, as at the VAN alpha.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val outline = shade(c, 0.6f)   // contorno más marcado
        val luz = shade(c, 1.18f)      // techo / capot abombado

        // Shapes are drawn back to front. Wheels come first, so the body hides their inner side: a
        // CAR tyre spans x 0–2.2 and the body starts at 1.5.
        when (body) {
            CocheStore.Body.MOTO -> {
                // ruedas (rectángulos de neumático)
                drawRect(p, cv, 5f, 0.5f, 2f, 6.5f, 1f, WHEEL)
                drawRect(p, cv, 5f, 23f, 2f, 6.5f, 1f, WHEEL)
                drawOval(p, cv, 6f, 15f, 2.6f, 9.5f, Color.parseColor("#37474F")) // chasis
                drawRect(p, cv, 0.5f, 7f, 11f, 1.3f, 0.6f, WHEEL)   // manillar
                drawOval(p, cv, 6f, 17.5f, 4.4f, 2.6f, Color.parseColor("#455A64")) // depósito
                drawOval(p, cv, 6f, 14.5f, 3.2f, 3.2f, c, outline)  // piloto
                // arco oscuro sobre el casco
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f; p.color = GLASS
                PathParser.createPathFromPathData("M3.6,13.2 Q6,11.4 8.4,13.2")?.let { cv.drawPath(it, p) }
                drawOval(p, cv, 6f, 1.2f, 1f, 0.6f, LIGHT)  // faro frontal
            }
            CocheStore.Body.CAR -> {
                // Each array is {x, y, width, height} in vector units.
                drawWheels(p, cv, floatArrayOf(0f, 6f, 2.2f, 7f), floatArrayOf(17.8f, 6f, 2.2f, 7f), floatArrayOf(0f, 27f, 2.2f, 7f), floatArrayOf(17.8f, 27f, 2.2f, 7f))
                drawRect(p, cv, 1.5f, 1f, 17f, 38f, 5.5f, c, outline)              // carrocería
                drawPath(p, cv, "M4,11 Q10,8.5 16,11 L15,16 Q10,15 5,16 Z", GLASS) // luna delantera
                drawRect(p, cv, 4.6f, 16.5f, 10.8f, 11f, 2f, luz)                  // techo
                drawPath(p, cv, "M5,28 Q10,29 15,28 L15.6,32 Q10,33.6 4.4,32 Z", GLASS) // luna trasera
                drawOval(p, cv, 4.6f, 2.6f, 1.7f, 1f, LIGHT)   // ópticas delanteras
                drawOval(p, cv, 15.4f, 2.6f, 1.7f, 1f, LIGHT)
                drawRect(p, cv, 3f, 37.4f, 3f, 1.1f, 0f, TAIL) // pilotos
                drawRect(p, cv, 14f, 37.4f, 3f, 1.1f, 0f, TAIL)
            }
            CocheStore.Body.VAN -> {
                drawWheels(p, cv, floatArrayOf(0f, 6f, 2.4f, 7f), floatArrayOf(19.6f, 6f, 2.4f, 7f), floatArrayOf(0f, 33f, 2.4f, 7f), floatArrayOf(19.6f, 33f, 2.4f, 7f))
                drawRect(p, cv, 1.5f, 1f, 19f, 44f, 4f, c, outline)
                drawPath(p, cv, "M4,7 Q11,5 18,7 L17,12.5 Q11,11.5 5,12.5 Z", GLASS)
                drawRect(p, cv, 4f, 14f, 14f, 29f, 1.5f, luz)        // techo plano
                // The four lines at y 20–38 lie inside the roof rectangle, which spans y 14–43.
                p.style = Paint.Style.STROKE; p.strokeWidth = 0.5f; p.color = outline; p.alpha = 150
                listOf(20f, 26f, 32f, 38f).forEach { cv.drawLine(4f, it, 18f, it, p) }
                p.alpha = 255
                drawOval(p, cv, 4.6f, 2.4f, 1.6f, 0.9f, LIGHT)
                drawOval(p, cv, 17.4f, 2.4f, 1.6f, 0.9f, LIGHT)
                drawRect(p, cv, 3f, 43.6f, 3f, 1f, 0f, TAIL)
                drawRect(p, cv, 16f, 43.6f, 3f, 1f, 0f, TAIL)
            }
            CocheStore.Body.TRUCK -> {
                // Six tyres: one front axle at y 8 and two rear axles at y 42 and 49.
                drawWheels(p, cv, floatArrayOf(0f, 8f, 2.4f, 6f), floatArrayOf(19.6f, 8f, 2.4f, 6f), floatArrayOf(0f, 42f, 2.4f, 6f), floatArrayOf(19.6f, 42f, 2.4f, 6f), floatArrayOf(0f, 49f, 2.4f, 6f), floatArrayOf(19.6f, 49f, 2.4f, 6f))
                drawRect(p, cv, 1.5f, 1f, 19f, 15f, 3f, c, outline)                  // cabina
                drawPath(p, cv, "M4,4.5 Q11,3 18,4.5 L17.4,8.5 Q11,7.7 4.6,8.5 Z", GLASS)
                // The cargo box uses fixed grey tones, so the chosen paint only shows on the cab.
                drawRect(p, cv, 1f, 17f, 20f, 40f, 1f, Color.parseColor("#ECEFF1"), Color.parseColor("#90A4AE")) // caja de carga
                drawOval(p, cv, 4.4f, 2.2f, 1.5f, 0.8f, LIGHT)
                drawOval(p, cv, 17.6f, 2.2f, 1.5f, 0.8f, LIGHT)
            }
            CocheStore.Body.CAMPER -> {
                drawWheels(p, cv, floatArrayOf(0f, 7f, 2.4f, 7f), floatArrayOf(19.6f, 7f, 2.4f, 7f), floatArrayOf(0f, 36f, 2.4f, 7f), floatArrayOf(19.6f, 36f, 2.4f, 7f))
                // The camper body is always off-white; the chosen paint only appears as the two
                // side bands.
                drawRect(p, cv, 1.5f, 1f, 19f, 48f, 4f, Color.parseColor("#FAFAFA"), Color.parseColor("#9E9E9E"))
                drawPath(p, cv, "M4,6 Q11,4 18,6 L17,11 Q11,10 5,11 Z", GLASS)
                drawRect(p, cv, 1.5f, 14f, 2.2f, 32f, 0f, c)   // banda de color
                drawRect(p, cv, 18.3f, 14f, 2.2f, 32f, 0f, c)
                drawRect(p, cv, 7f, 22f, 8f, 6f, 1f, Color.parseColor("#CFD8DC"))   // ventanas
                drawRect(p, cv, 8f, 33f, 6f, 5f, 1f, Color.parseColor("#CFD8DC"))
                drawOval(p, cv, 4.6f, 2.4f, 1.6f, 0.9f, LIGHT)
                drawOval(p, cv, 17.4f, 2.4f, 1.6f, 0.9f, LIGHT)
            }
        }
        return out
    }

    private fun drawRect(p: Paint, cv: Canvas, x: Float, y: Float, rw: Float, rh: Float, r: Float, color: Int, stroke: Int? = null, sw: Float = 0.8f) {
        p.style = Paint.Style.FILL; p.color = color
        cv.drawRoundRect(RectF(x, y, x + rw, y + rh), r, r, p)
        if (stroke != null) { p.style = Paint.Style.STROKE; p.strokeWidth = sw; p.color = stroke; cv.drawRoundRect(RectF(x, y, x + rw, y + rh), r, r, p) }
    }

    private fun drawPath(p: Paint, cv: Canvas, d: String, color: Int) {
        p.style = Paint.Style.FILL; p.color = color
        PathParser.createPathFromPathData(d)?.let { cv.drawPath(it, p) }
    }

    private fun drawOval(p: Paint, cv: Canvas, cx: Float, cy: Float, rx: Float, ry: Float, color: Int, stroke: Int? = null, sw: Float = 0.6f) {
        p.style = Paint.Style.FILL; p.color = color
        cv.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), p)
        if (stroke != null) { p.style = Paint.Style.STROKE; p.strokeWidth = sw; p.color = stroke; cv.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), p) }
    }

    // Rueda = rectángulo de neumático redondeado, uno por cada rectángulo {x, y, ancho, alto}.
    private fun drawWheels(p: Paint, cv: Canvas, vararg r: FloatArray) {
        r.forEach { drawRect(p, cv, it[0], it[1], it[2], it[3], 1f, WHEEL) }
    }

    // Peatón caminando, 8 fotogramas. phase se toma módulo 1.
    // Lienzo vectorial 22×36 u escalado a 30×49 dp.
    fun walker(phase: Float, facingLeft: Boolean, density: Float): Bitmap {
        // Example: phase 0.3 gives 2.4, which truncates to frame 2; phase 1.0 gives frame 0. A
        // negative phase keeps its sign under %, so −0.3 gives frame −2.
        val frame = ((phase % 1f) * 8).toInt()
        // The cache holds at most eight frames per direction and density for phase values from 0
        // up to 1.
        val key = "walk|$frame|$facingLeft|$density"
        return cache.getOrPut(key) {
            val w = (30 * density).roundToInt(); val h = (49 * density).roundToInt()
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(out)
            // Translating by the width and then flipping x mirrors the whole drawing. The flip
            // comes before the unit scale, so it works in pixels.
            if (facingLeft) { cv.translate(w.toFloat(), 0f); cv.scale(-1f, 1f) }
            cv.scale(w / 22f, h / 36f)
            // Example: frame 2 gives sin(π/2) × 28 = 28°; frames 0 and 4 give 0°.
            val swing = (sin(frame / 8.0 * 2 * PI)).toFloat() * 28f  // oscilación de zancada
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
            // The angle is measured from straight down: 0° points down, 90° points to −x and 180°
            // points up.
            fun limb(x: Float, y: Float, len: Float, deg: Float, color: Int, sw: Float) {
                val r = Math.toRadians(deg.toDouble()); p.color = color; p.strokeWidth = sw
                cv.drawLine(x, y, x - (len * sin(r)).toFloat(), y + (len * cos(r)).toFloat(), p)
            }
            // Arms start at hipY and legs at kneeY; both lie within the torso line from 11 to 22.
            val hipY = 12f; val kneeY = 21f; val cx = 11f
            // Brazos y piernas alternan con swing.
            limb(cx, hipY, 8f, swing, Color.parseColor("#1565C0"), 2.6f)
            limb(cx, kneeY, 12f, -swing, Color.parseColor("#263238"), 3f)
            // Cuerpo.
            p.color = Color.parseColor("#1E88E5"); p.strokeWidth = 5f
            cv.drawLine(cx, 11f, cx, 22f, p)
            limb(cx, kneeY, 12f, swing, Color.parseColor("#37474F"), 3f)
            limb(cx, hipY, 8f, -swing, Color.parseColor("#1976D2"), 2.6f)
            // Cabeza (tono piel) con contorno fino.
            p.style = Paint.Style.FILL; p.color = Color.parseColor("#F1C27D")
            cv.drawCircle(cx + 0.6f, 5.5f, 3.8f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 0.6f; p.color = Color.parseColor("#8D6E63")
            cv.drawCircle(cx + 0.6f, 5.5f, 3.8f, p)
            out
        }
    }

    // Peatón celebrando: 12 fotogramas, salta y agita los brazos en alto.
    fun celebrate(phase: Float, facingLeft: Boolean, density: Float): Bitmap {
        val frames = 12
        val frame = ((phase % 1f) * frames).toInt()
        val key = "party|$frame|$facingLeft|$density"
        return cache.getOrPut(key) {
            // Mismo tamaño que walker(); el salto cabe dentro del lienzo.
            val w = (30 * density).roundToInt(); val fh = (49 * density).roundToInt()
            // The jump peaks at 10 × density and room is 12 × density, so room − jump never drops
            // below 2 × density and the figure stays on the canvas.
            val room = (frames * density).roundToInt()              // margen vertical para el brinco
            val out = Bitmap.createBitmap(w, fh + room * 2, Bitmap.Config.ARGB_8888)
            val cv = Canvas(out)
            val t = frame / frames.toDouble()
            // Example: frame 6 gives t = 0.5, so sin(π/2) = 1 and the full 10 × density jump;
            // frames 0 and 12 would give no jump.
            val jump = (density * (abs(sin(t * PI)) * 10)).toFloat()
            // sin(4πt) completes two full cycles per loop. Example: frame 1 gives sin(π/3) × 16 ≈
            // 13.9°.
            val wave = (sin(4 * t * PI)).toFloat() * 16f          // agitar brazos
            // This shift is applied before the mirror and the unit scale, so it works in pixels
            // and is the same in both directions.
            cv.translate(0f, room - jump)                            // brinca DENTRO del lienzo
            if (facingLeft) { cv.translate(w.toFloat(), 0f); cv.scale(-1f, 1f) }
            cv.scale(w / 22f, fh / 36f)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
            fun limb(x: Float, y: Float, len: Float, deg: Float, color: Int, sw: Float) {
                val r = Math.toRadians(deg.toDouble()); p.color = color; p.strokeWidth = sw
                cv.drawLine(x, y, x - (len * sin(r)).toFloat(), y + (len * cos(r)).toFloat(), p)
            }
            val hipY = 12f; val kneeY = 21f; val cx = 11f
            // At 226° the arm ends about 5.75 units toward +x and 5.56 up. Paired with 134° −
            // wave, the two arms move apart and together as mirror images.
            limb(cx, hipY, 8f, wave + 226f, Color.parseColor("#1565C0"), 2.6f)    // brazo en alto
            // The legs stay at a fixed −12° and +12° for every frame.
            limb(cx, kneeY, 12f, -12f, Color.parseColor("#263238"), 3f)           // piernas quietas
            p.color = Color.parseColor("#1E88E5"); p.strokeWidth = 5f
            cv.drawLine(cx, 11f, cx, 22f, p)
            limb(cx, kneeY, 12f, 12f, Color.parseColor("#37474F"), 3f)
            limb(cx, hipY, 8f, 134f - wave, Color.parseColor("#1976D2"), 2.6f)   // otro brazo en alto
            p.style = Paint.Style.FILL; p.color = Color.parseColor("#F1C27D")
            cv.drawCircle(cx + 0.6f, 5.5f, 3.8f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 0.6f; p.color = Color.parseColor("#8D6E63")
            cv.drawCircle(cx + 0.6f, 5.5f, 3.8f, p)
            out
        }
    }
}
