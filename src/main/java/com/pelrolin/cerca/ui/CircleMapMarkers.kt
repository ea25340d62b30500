package com.pelrolin.cerca.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.graphics.drawable.BitmapDrawable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.family.CercaApi.Activity
import com.pelrolin.cerca.family.CercaApi.MemberLocation
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Lo que el mapa del círculo pinta igual en su pantalla propia ([CircleMapActivity]) y en la
 * pestaña del inicio ([CircleMapFragment]): marcadores de miembros y de clusters, el texto de
 * cada pin, el encuadre inicial y el diálogo de un cluster.
 */
internal class CircleMapMarkers(private val ctx: Context, private val map: MapView) {

    private val resources get() = ctx.resources

    /** Foto de perfil por deviceId; quien no tiene se pinta con su inicial. */
    var photos: Map<String, Bitmap> = emptyMap()

    /** Círculos y markers dibujados para los sitios guardados del
     *  usuario (ver `drawOwnPlace`). Indexados por placeId para
     *  poder eliminarlos cuando se borra/mueve un sitio. */
    val placeMarkers = mutableMapOf<Long, Marker>()
    val placeCircles = mutableMapOf<Long, Polygon>()

    fun drawOwnPlace(place: PlaceEntity) {
        // Círculo con el radio configurado del sitio.
        placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
        placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }

        val circle = Polygon(map).apply {
            points = Polygon.pointsAsCircle(GeoPoint(place.lat, place.lng), place.radiusM.toDouble())
            // Keeps the place's RGB and replaces its alpha with 0x33 (about 20 % opacity). The
            // outline below keeps the full color.
            fillPaint.color = (place.colorArgb and 0x00FFFFFF) or 0x33000000
            outlinePaint.color = place.colorArgb
            outlinePaint.strokeWidth = 3f
            // Sin infoWindow en el círculo: sólo el marker central
            // muestra el nombre cuando se toca.
            infoWindow = null
        }
        // Al fondo de la lista de overlays, bajo los markers de los miembros.
        map.overlays.add(0, circle)
        placeCircles[place.id] = circle

        // Marker central con el icono del sitio.
        val marker = Marker(map).apply {
            position = GeoPoint(place.lat, place.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            val bmp = PlaceMarkerRenderer.buildBitmap(
                ctx, place.icon, place.colorArgb,
            )
            icon = BitmapDrawable(resources, bmp)
            title = place.name
            // Sin info window: al tocar se muestra un toast con el nombre.
            infoWindow = null
            setOnMarkerClickListener { _, _ ->
                Toast.makeText(ctx, place.name, Toast.LENGTH_SHORT).show()
                true
            }
        }
        map.overlays.add(map.overlays.indexOf(circle) + 1, marker)
        placeMarkers[place.id] = marker
    }

    // ── helpers de cluster ──────────────────────────────────────────────

    /** Snippet del InfoWindow del pin: quién es, qué hace (modo de transporte
     *  y velocidad, o desde cuándo está parado) y batería si la hay. */
    fun memberSnippet(member: MemberLocation, myDeviceId: String?): String {
        val sb = StringBuilder()
        sb.append(if (member.deviceId == myDeviceId) "Tú" else "Miembro")
        sb.append(" · ")
        if (member.isMoving) {
            sb.append(
                when (member.activity) {
                    Activity.Vehicle -> "en coche"
                    Activity.Walking -> "andando"
                    Activity.Train   -> "en tren"
                    else             -> "en movimiento"
                }
            )
            val v = member.speedMs
            // m/s × 3.6 = km/h, truncated: 12.5 m/s gives 45 km/h. Speeds up to 0.3 m/s (about 1
            // km/h) are not shown.
            if (v != null && v > 0.3f) sb.append(" · ${(v * 3.6f).toInt()} km/h")
        } else if (member.stationarySeconds != null) {
            // Checked non-null by the branch condition.
            sb.append("aquí desde ${prettyAge(member.stationarySeconds!!)}")
        } else {
            // Parado sin stationarySeconds: cae a la antigüedad de la ubicación.
            sb.append(prettyAge(member.ageSeconds))
        }
        if (member.batteryPct != null) {
            sb.append(" · 🔋 ${member.batteryPct}%")
        }
        return sb.toString()
    }

    /** Diálogo con la lista de miembros amontonados → al tocar uno,
     *  centra el mapa en su punto exacto. */
    fun showClusterDialog(cluster: List<MemberLocation>, myDeviceId: String?) {
        val items = cluster.map { m ->
            val tag = if (m.deviceId == myDeviceId) "${m.displayName} (tú)" else m.displayName
            "$tag\n${memberSnippet(m, myDeviceId)}"
        }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle("${cluster.size} aquí")
            .setItems(items) { _, idx ->
                val m = cluster[idx]
                map.controller.animateTo(GeoPoint(m.lat, m.lng))
                Toast.makeText(ctx, m.displayName, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    fun fitToMembers(members: List<MemberLocation>) {
        val lats = members.map { it.lat }
        val lngs = members.map { it.lng }
        // A single point gives a zero-size box, so a fixed zoom is used instead.
        if (members.size == 1) {
            map.controller.setZoom(15.0)
            map.controller.animateTo(GeoPoint(lats[0], lngs[0]))
            return
        }
        // Buffer 1.4× para que ningún marker quede pegado al borde del
        // viewport tras zoomToBoundingBox.
        val north = lats.max()
        val south = lats.min()
        val east = lngs.max()
        val west = lngs.min()
        // osmdroid's BoundingBox constructor takes north, east, south, west in that order.
        val buffered = BoundingBox(north, east, south, west)
            .increaseByScale(1.4f)
        // Diferimos al post del MapView para que MapView.getHeight()/Width()
        // estén disponibles (en el primer layout suelen ser 0 y zoomToBoundingBox
        // se niega a encuadrar).
        map.post { map.zoomToBoundingBox(buffered, true) }
    }


    /**
     * Icono del marker de un miembro:
     *
     *  - Círculo con la letra inicial sobre el color asignado al miembro.
     *  - Para `me` (tú): aro exterior ámbar más grueso.
     *  - Si va en vehículo, en movimiento y con [bearing], una flecha blanca
     *    apuntando hacia [bearing] grados.
     *  - Si tiene una [activity] distinta de [Activity.Still], un badge de
     *    actividad en la esquina inferior-derecha.
     */
    private fun initialBitmap(
        name: String,
        colorArgb: Int,
        isMe: Boolean,
        activity: Activity? = null,
        isMoving: Boolean = false,
        bearing: Float? = null,
        photo: Bitmap? = null,
    ): Bitmap {
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics
        ).toInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = sizePx / 2f
        val cy = sizePx / 2f

        // 1) Halo (yo) + círculo base con el color del miembro.
        paint.color = if (isMe) Color.parseColor("#FFC107") else Color.WHITE
        canvas.drawCircle(cx, cy, cx, paint)
        paint.color = colorArgb
        // The ring is 5 px for me and 3 px for others, in pixels, not dp.
        canvas.drawCircle(cx, cy, cx - if (isMe) 5f else 3f, paint)

        // 2) Flecha de rumbo, antes de la inicial. Sólo para Vehicle
        //    en movimiento con bearing.
        if (activity == Activity.Vehicle && bearing != null && isMoving) {
            drawBearingArrow(canvas, sizePx.toFloat(), bearing)
        }

        // 3) Foto de perfil recortada en círculo, o la inicial en blanco centrada.
        if (photo != null) {
            val r = cx - if (isMe) 5f else 3f
            canvas.save()
            canvas.clipPath(Path().apply { addCircle(cx, cy, r, Path.Direction.CW) })
            canvas.drawBitmap(photo, null, android.graphics.RectF(cx - r, cy - r, cx + r, cy + r), paint)
            canvas.restore()
        } else {
            paint.color = Color.WHITE
            paint.textSize = sizePx * 0.50f
            paint.textAlign = Paint.Align.CENTER
            paint.isFakeBoldText = true
            // A blank or empty name draws "?".
            val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            val metrics = paint.fontMetrics
            // This centers the glyph vertically. With ascent -40 and descent 10, the baseline is cy +
            // 15.
            val baseline = cy - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText(letter, cx, baseline, paint)
        }

        // 4) Badge de actividad.
        if (activity != null && activity != Activity.Still) {
            drawActivityBadge(canvas, sizePx.toFloat(), activity, isMoving)
        }
        return bmp
    }

    /**
     * Dibuja una flecha dentro del círculo del avatar, apuntando hacia
     * [bearingDeg] (0 = Norte, 90 = Este, 180 = Sur, 270 = Oeste).
     *
     * Geometría: triángulo isósceles en la dirección del bearing, con la
     * punta a 6 px del borde del círculo. Relleno blanco para que funcione
     * sobre cualquier color del miembro.
     */
    private fun drawBearingArrow(canvas: Canvas, avatarPx: Float, bearingDeg: Float) {
        val cx = avatarPx / 2f
        val cy = avatarPx / 2f
        val rTip = avatarPx / 2f - 6f  // punta a 6 px del borde
        // 0° = N (up), 90° = E (right). android coords: x to the right, y DOWN.
        // Para que el chevron apunte a N cuando bearing=0, rotamos -90°.
        val rad = Math.toRadians((bearingDeg - 90.0)).toFloat()
        val cosR = kotlin.math.cos(rad)
        val sinR = kotlin.math.sin(rad)
        val tipX = cx + rTip * cosR
        val tipY = cy + rTip * sinR
        // Base: 7 px hacia detrás, con 8 px de ancho perpendicular.
        val rBase = rTip - 7f
        // This is the direction across the arrow, used to spread the two base corners 4 px each
        // side.
        val perp = rad + (Math.PI / 2.0).toFloat()
        val halfBase = 4f
        val baseCx = cx + rBase * cosR
        val baseCy = cy + rBase * sinR
        val lx = baseCx + halfBase * kotlin.math.cos(perp)
        val ly = baseCy + halfBase * kotlin.math.sin(perp)
        val rx = baseCx - halfBase * kotlin.math.cos(perp)
        val ry = baseCy - halfBase * kotlin.math.sin(perp)

        val arrowPath = Path().apply {
            moveTo(tipX, tipY); lineTo(lx, ly); lineTo(rx, ry); close()
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawPath(arrowPath, p)
    }

    /**
     * Dibuja un badge de modo de transporte en la esquina inferior-derecha
     * del marker (45°). Vehicle y Walking se pintan como emoji sobre Canvas;
     * Train con el drawable `ic_place_train`.
     *
     * Geometría: badge circular ~42 % del diámetro del avatar, con aro
     * blanco. Fondo verde si está en movimiento, gris azulado si no.
     */
    private fun drawActivityBadge(
        canvas: Canvas,
        avatarPx: Float,
        activity: Activity,
        isMoving: Boolean,
    ) {
        val badgePx = avatarPx * 0.42f
        val br = badgePx / 2f
        // Esquina a 45°, un poco hacia fuera para que el aro blanco se vea.
        val outerR = avatarPx / 2f - 3f
        // cos and sin of π/4 are about 0.707, placing the badge center on the lower-right
        // diagonal. Pulling it in by 0.4·br keeps the badge partly over the avatar.
        val bcx = avatarPx / 2f + (outerR - br * 0.4f) * kotlin.math.cos(Math.PI / 4.0).toFloat()
        val bcy = avatarPx / 2f + (outerR - br * 0.4f) * kotlin.math.sin(Math.PI / 4.0).toFloat()
        val ink = Color.WHITE
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        val fillArgb = if (isMoving) "#43A047" else "#78909C"
        p.color = Color.WHITE
        canvas.drawCircle(bcx, bcy, br, p)
        p.color = Color.parseColor(fillArgb)
        canvas.drawCircle(bcx, bcy, br - 1.5f, p)

        val emoji: String = when (activity) {
            Activity.Vehicle -> "🚗"
            // Tren como drawable teñido de blanco.
            Activity.Train -> {
                val d = ContextCompat.getDrawable(ctx, R.drawable.ic_place_train)
                // mutate() keeps the white tint from changing other users of the same drawable
                // resource.
                d?.mutate()?.let { tint ->
                    tint.setTint(ink)
                    val r = badgePx * 0.32f
                    tint.setBounds(
                        (bcx - r).toInt(), (bcy - r).toInt(),
                        (bcx + r).toInt(), (bcy + r).toInt(),
                    )
                    tint.draw(canvas)
                }
                // Returns early because the train is already drawn as a drawable, not as text.
                return
            }
            Activity.Walking -> "🚶"
            // Still gets no badge.
            Activity.Still -> return
        }
        p.color = ink
        p.textSize = badgePx * 0.70f
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = false
        val fm = p.fontMetrics
        val baseline = bcy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(emoji, bcx, baseline, p)
    }

    /** Color determinista por deviceId, elegido de una paleta fija. */
    fun colorFor(deviceId: String): Int {
        val palette = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(),
            0xFF8E24AA.toInt(), 0xFFFB8C00.toInt(), 0xFF00897B.toInt(),
            0xFF5E35B1.toInt(), 0xFFD81B60.toInt(),
        )
        // Clearing the sign bit keeps the index in 0..7 even when hashCode() is negative. Kotlin's
        // % of a negative value is negative and would index out of bounds.
        val idx = (deviceId.hashCode() and 0x7fffffff) % palette.size
        return palette[idx]
    }

    /**
     * Integer division truncates: 4 000 s shows as 1 h, and 119 s as 1 min.
     */
    private fun prettyAge(sec: Int): String = when {
        sec < 60 -> "hace un momento"
        sec < 3600 -> "hace ${sec / 60} min"
        sec < 86400 -> "hace ${sec / 3600} h"
        else -> "hace ${sec / 86400} d"
    }

    // ── agregación por celda ─────────────────────────────────────────────

    /**
     * Agrupa miembros por celda de tamaño fijo para que los que están en el
     * mismo sitio compartan un único marker.
     */
    fun groupIntoClusters(members: List<MemberLocation>): List<List<MemberLocation>> {
        // Celda en grados lat/lon (~11 m).
        val bucketDeg = 0.0001

        fun cellOf(m: MemberLocation): Pair<Long, Long> {
            // floor, not truncation, so negative coordinates get their own cells. For -0.00005 /
            // 0.0001 = -0.5, floor gives -1; truncating would give 0 and merge it with the cell of
            // +0.00005.
            val cx = kotlin.math.floor(m.lat / bucketDeg).toLong()
            val cy = kotlin.math.floor(m.lng / bucketDeg).toLong()
            return cx to cy
        }

        // Orden estable dentro de cada cluster para que su clave no cambie
        // entre polls.
        return members.groupBy(::cellOf)
            .values
            .map { list -> list.sortedBy { it.deviceId } }
    }

    /** Clave estable de un cluster (para reutilizar el marker entre polls). */
    fun clusterKey(cluster: List<MemberLocation>): String =
        cluster.joinToString("|") { it.deviceId + ":" + it.displayName }

    /**
     * Dibuja la pelotilla del cluster: hasta 3 avatares de 44 dp solapados
     * en fila; si hay más de 3 miembros, el último hueco es un badge "+N"
     * con los que no caben.
     *
     * Para 1 solo miembro usa [initialBitmap] completo (con posible flecha
     * de rumbo y badge de actividad).
     */
    fun clusterBitmap(cluster: List<MemberLocation>, myDeviceId: String?): Bitmap {
        val n = cluster.size
        if (n == 1) {
            val i = cluster[0]
            val isMe = i.deviceId == myDeviceId
            val color = colorFor(i.deviceId)
            return initialBitmap(i.displayName, color, isMe, i.activity, i.isMoving, i.bearing, photos[i.deviceId])
        }
        val sizeDp = 44f
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, sizeDp, resources.displayMetrics
        ).toInt()
        val offsetFactor = 0.4f  // cada avatar se solapa un 40 % con el anterior
        // At density 3, 44 dp is 132 px; the step is (132 × 0.6).toInt() = 79 px.
        val offsetPx = (sizePx * (1f - offsetFactor)).toInt()
        val maxVisible = 3
        // With 5 members: overflowCount = 2 and visibleCount = 3. The third slot becomes the
        // badge, so it counts itself, giving "+3" for cluster[2..4].
        val overflowCount = cluster.size - maxVisible
        val visibleCount = minOf(cluster.size, maxVisible)

        // Three avatars: 132 + 2 × 79 = 290 px wide.
        val w = sizePx + (visibleCount - 1) * offsetPx
        val h = sizePx
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        for (idx in 0 until visibleCount) {
            val isOver = overflowCount > 0 && idx == visibleCount - 1
            val item = if (isOver) null else cluster[idx]
            // The +1 covers the member whose slot the badge takes over.
            val sub =
                if (isOver) overflowBadgeBitmap(overflowCount + 1, sizePx)
                else initialBitmap(item!!.displayName, colorFor(item.deviceId), item.deviceId == myDeviceId, photo = photos[item.deviceId])
            val destX = (idx * offsetPx).toFloat()
            canvas.drawBitmap(sub, destX, 0f, null)
        }
        return bmp
    }

    private fun overflowBadgeBitmap(n: Int, sizePx: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val cx = sizePx / 2f; val cy = sizePx / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        c.drawCircle(cx, cy, cx, p)
        p.color = 0xFF455A64.toInt()
        c.drawCircle(cx, cy, cx - 3f, p)
        p.color = Color.WHITE
        p.textSize = sizePx * 0.38f
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = true
        val label = "+$n"
        val metrics = p.fontMetrics
        val baseline = cy - (metrics.ascent + metrics.descent) / 2f
        c.drawText(label, cx, baseline, p)
        return out
    }
}
