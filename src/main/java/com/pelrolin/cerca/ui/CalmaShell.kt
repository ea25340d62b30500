package com.pelrolin.cerca.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import com.pelrolin.cerca.R

/** CalmaShell — el andamiaje de HomeActivity: un DrawerLayout con la cabecera, el host
 *  de fragmentos, la cabecera flotante del mapa, la barra inferior de 5 y el panel
 *  lateral "Más". Las pestañas son fragmentos que se intercambian dentro del contenedor
 *  host. */
class CalmaShell(private val act: HomeActivity, private val onGo: (String) -> Unit) {
    private val ctx: Context = act

    // ── Raíz y host ──
    /** Raíz: un DrawerLayout (panel lateral "Más" nativo). Su hijo 0 es la columna
     *  cabecera+contenido+barra; el panel del drawer va aparte. */
    val drawer = DrawerLayout(ctx).apply { id = R.id.drawer_layout }
    /** Contenedor donde se montan los fragmentos de cada pestaña (uno visible a la vez). */
    val host = FragmentContainerView(ctx).apply { id = R.id.host }

    // ── Métricas ──
    private fun dp(v: Int) = CalmaTheme.dp(ctx, v)
    /** Aire inferior que cada pantalla debe dejar libre por la barra flotante (la barra
     *  vive sobre el host). Así el último contenido no queda tapado. */
    val barInsetPx: Int get() = dp(96)

    // ── Cabecera ──
    private val header = LinearLayout(ctx)
    private val overline: TextView = CalmaTheme.overline(ctx, "")
    private val title: TextView = CalmaTheme.text(ctx, "", 30f, CalmaTheme.fg, 800).apply { letterSpacing = -0.02f }
    private val bell = FrameLayout(ctx)
    private val bellBadge: TextView = CalmaTheme.countBadge(ctx, 0).apply { visibility = View.GONE }

    // ── Cabecera flotante (modo mapa: título, subtítulo y campana) ──
    private val floating = LinearLayout(ctx)
    private val floatTitle: TextView = CalmaTheme.text(ctx, "", 16f, CalmaTheme.fg, 700)
    private val floatSub: TextView = CalmaTheme.text(ctx, "", 12.5f, CalmaTheme.mutedFg)
    /** Píldora de acción de la cabecera flotante; su texto y acción los pone [setPill]. */
    private val floatPill: TextView = CalmaTheme.text(ctx, "", 12.5f, CalmaTheme.accentFg, 700, true)
    private val floatBell = FrameLayout(ctx)
    private val floatBellBadge: TextView = CalmaTheme.countBadge(ctx, 0).apply { visibility = View.GONE }

    // ── Barra inferior (5) ──
    private val bar = LinearLayout(ctx)
    private val barItems = linkedMapOf<String, FrameLayout>()
    /** Punto coral sobre «Más»; lo enciende [setUpdateDot]. */
    private var moreDot: View? = null
    /** El código de destino que tiene el realce de la barra. */
    private var selectedBar: String? = null

    // ── Panel lateral (Más) ──
    private val drawerPanel = LinearLayout(ctx)
    private val drawerName: TextView = CalmaTheme.text(ctx, "", 17f, CalmaTheme.primaryFg, 700)
    /**
     * Kotlin types this hex literal as Long because it exceeds Int range, so toInt() is needed to
     * get the ARGB color int.
     */
    private val drawerSub: TextView = CalmaTheme.text(ctx, "", 13f, 0xCCFBF8F1.toInt())
    private val drawerAvatar = FrameLayout(ctx)
    private val drawerChips = LinearLayout(ctx)
    private val drawerRows = linkedMapOf<String, LinearLayout>()
    private val drawerBadges = linkedMapOf<String, TextView>()
    private var drawerSelected: String? = null

    /** Construye el andamiaje y lo devuelve (la raíz, el drawer). Llamar una vez al crear
     *  la Activity. */
    fun build(): View {
        // Columna interior (cabecera + host + barra) que el DrawerLayout guarda como
        // su hijo 0; con el drawer cerrado se ve toda.
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(CalmaTheme.bg)
        }
        buildHeader(); column.addView(header)

        // Host + cabecera flotante + barra. Se usa un FrameLayout para apilar las capas:
        // el host ocupa todo el espacio centro; la cabecera flotante y la barra quedan
        // por encima y la barra ancla abajo (y flota con aire por los lados).
        val content = FrameLayout(ctx)
        // The host is added first so it stays at the bottom of the FrameLayout stack. The floating
        // header and the bar, added later, draw on top of it.
        content.addView(host, FrameLayout.LayoutParams(-1, -1))
        buildFloating()
        content.addView(floating, FrameLayout.LayoutParams(-1, -2).apply {
            setMargins(dp(16), dp(12), dp(16), 0)
        })
        buildBar()
        // A 68dp bar plus a 14dp bottom margin takes 82dp. barInsetPx (96dp) leaves a further 14dp
        // of clearance above the bar.
        content.addView(bar, FrameLayout.LayoutParams(-1, dp(68)).apply {
            gravity = Gravity.BOTTOM; setMargins(dp(16), 0, dp(16), dp(14))
        })
        // Zero height with weight 1 gives the content layer all the height left below the header.
        column.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        // DrawerLayout treats this first child, which has no layout gravity, as the main content.
        drawer.addView(column, DrawerLayout.LayoutParams(-1, -1))

        // Panel "Más" como segundo hijo, anclado al borde izquierdo. Ancho fijo.
        buildDrawer()
        // The START gravity is what marks this child as the drawer. openDrawer, closeDrawer and
        // isDrawerOpen below rely on finding it by that gravity.
        drawer.addView(drawerPanel, DrawerLayout.LayoutParams(dp(304), -1).apply {
            gravity = Gravity.START
        })
        // The leading 0x66 byte is the alpha, so the scrim dims the content without hiding it.
        drawer.setScrimColor(0x660D2329)

        // This sets the starting state: static header visible, floating header hidden, pill
        // cleared. It must run after buildHeader and buildFloating have assembled both headers.
        setMapMode(false)
        return drawer
    }

    // ───── CABECERA ─────
    private fun buildHeader() {
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(dp(20), dp(14), dp(16), dp(10))
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(overline); col.addView(title, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
        header.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        // Each bell needs its own badge, because a View can have only one parent. setAvisos
        // updates both badges.
        roundBell(bell, bellBadge)
        header.addView(bell, LinearLayout.LayoutParams(dp(50), dp(50)))
    }

    /** Pinta el círculo de la campana con su badge, en el contenedor dado. La usan tanto
     *  la cabecera estándar como la flotante del mapa. Llama a la Activity `onGo(avisos)`. */
    private fun roundBell(box: FrameLayout, badge: TextView) {
        val circle = FrameLayout(ctx).apply {
            background = CalmaTheme.oval(CalmaTheme.card)
            CalmaTheme.elevate(this, 3f)
            addView(CalmaTheme.icon(ctx, R.drawable.ms_notifications, CalmaTheme.fg, 22),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            contentDescription = "Avisos"
            isClickable = true
            setOnClickListener { onGo("avisos") }
        }
        box.addView(circle, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER))
        // The badge is added after the circle, so it sits at the top-end corner of the 50dp box,
        // over the 44dp centered circle.
        box.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        // Giving the badge its own elevation keeps it drawn above the circle, which
        // CalmaTheme.elevate raises. Otherwise the circle's higher Z would cover the badge.
        badge.elevation = dp(4).toFloat()
    }

    /** Sincroniza los títulos de la cabecera estática y la flotante del mapa con los
     *  metadatos de destino. */
    fun setHeader(titleText: CharSequence?, overlineText: CharSequence?) {
        this.title.text = titleText ?: ""
        // A fixed Spanish locale keeps the upper-casing independent of the device's default
        // locale. Visibility is decided from the original argument, so a blank overline hides.
        val ov = (overlineText ?: "").toString().uppercase(java.util.Locale("es", "ES"))
        this.overline.text = ov
        this.overline.visibility = if (overlineText.isNullOrBlank()) View.GONE else View.VISIBLE
        // La flotante repite título y subtítulo.
        floatTitle.text = titleText ?: ""
        floatSub.text = overlineText ?: ""
        floatSub.visibility = if (overlineText.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Hace tocable el título (el estático y la cabecera flotante).
     *  `cb` null lo deja como texto plano. */
    fun setTitleClick(cb: (() -> Unit)?) {
        val l = if (cb != null) View.OnClickListener { cb() } else null
        title.setOnClickListener(l); floating.setOnClickListener(l)
    }

    /** A qué vista anclar los popups (el título que se toca). La flotante en modo mapa,
     *  si no la estática. Se lee en el clic, así el modo importa en ese momento. */
    fun titleAnchor(): View = if (floating.visibility == View.VISIBLE) floating else title

    /** Cabecera flotante del modo mapa: una tarjeta redondeada sobre el lienzo con el
     *  título y subtítulo a la izquierda y la campana a la derecha. Su contenido se
     *  rellena en [setHeader]; la píldora aparece solo cuando [setPill] le da texto. */
    private fun buildFloating() {
        floating.orientation = LinearLayout.HORIZONTAL
        floating.gravity = Gravity.CENTER_VERTICAL
        floating.setPadding(dp(18), dp(12), dp(10), dp(12))
        floating.background = CalmaTheme.card(ctx, 22f)
        CalmaTheme.elevate(floating, 6f)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(floatTitle)
        col.addView(floatSub, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        floating.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        floatPill.setPadding(dp(12), dp(7), dp(12), dp(7))
        floatPill.background = CalmaTheme.rounded(ctx, CalmaTheme.accent, 999f)
        floatPill.visibility = View.GONE
        floating.addView(floatPill, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
        roundBell(floatBell, floatBellBadge)
        floating.addView(floatBell, LinearLayout.LayoutParams(dp(50), dp(50)))
    }

    /** En modo mapa oculta la cabecera estática y muestra la flotante; fuera, al revés.
     *  Al salir del mapa quita la píldora. */
    fun setMapMode(on: Boolean) {
        header.visibility = if (on) View.GONE else View.VISIBLE
        floating.visibility = if (on) View.VISIBLE else View.GONE
        // Leaving map mode clears the pill's text and listener, so a later return to the map
        // starts without a stale pill.
        if (!on) setPill(null, null)
    }

    /** Muestra u oculta la píldora de la cabecera flotante. `text` null o en blanco
     *  la oculta; `onClick` su acción. */
    fun setPill(text: CharSequence?, onClick: (() -> Unit)?) {
        floatPill.text = text ?: ""
        // Any null or blank text hides the pill, whatever onClick is.
        floatPill.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        // A null onClick removes any earlier action.
        floatPill.setOnClickListener(if (onClick != null) View.OnClickListener { onClick() } else null)
    }

    // ───── BARRA FLOTANTE (5) ─────
    private fun buildBar() {
        bar.orientation = LinearLayout.HORIZONTAL; bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(8), 0, dp(8), 0)
        bar.background = CalmaTheme.card(ctx, 999f)
        CalmaTheme.elevate(bar, 8f)
        bar.isClickable = true // que el toque no atraviese al contenido de debajo
        // (tab, icono, etiqueta de accesibilidad)
        val items = listOf(
            Triple("summary", R.drawable.ms_home, "Resumen"),
            Triple("circle", R.drawable.ms_map, "Mapa del círculo"),
            Triple("routes", R.drawable.ms_route, "Rutas"),
            Triple("chat", R.drawable.ms_chat_bubble, "Chat"),
            Triple("more", R.drawable.ms_more_horiz, "Más")
        )
        for ((tab, icon, label) in items) {
            val cell = FrameLayout(ctx).apply {
                // The cell shows only an icon, so the label reaches the user only through
                // accessibility.
                contentDescription = label; isClickable = true
                setOnClickListener { onGo(tab) }
            }
            // selectBar fills this inner circle with primary color; the cell itself stays
            // unpainted.
            val bubble = FrameLayout(ctx).apply { tag = "bubble" } // el círculo que realza
            val ic = CalmaTheme.icon(ctx, icon, CalmaTheme.mutedFg, 24).apply { tag = "icon" }
            bubble.addView(ic, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
            // El círculo deja un poco de aire alrededor del icono.
            cell.addView(bubble, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER))
            if (tab == "more") { // punto coral de actualización sobre el botón «Más»
                val dot = View(ctx).apply {
                    background = CalmaTheme.oval(CalmaTheme.coral, dp(2)); visibility = View.GONE
                }
                // With CENTER gravity, leftMargin pushes the dot 14dp right and bottomMargin
                // pushes it 14dp up. That places it at the upper-right of the 24dp icon.
                cell.addView(dot, FrameLayout.LayoutParams(dp(11), dp(11), Gravity.CENTER).apply {
                    leftMargin = dp(14); bottomMargin = dp(14)
                })
                // moreDot is only set while building the bar, so setUpdateDot before build() does
                // nothing.
                moreDot = dot
            }
            barItems[tab] = cell
            // Zero width with weight 1 splits the bar into five equal cells.
            bar.addView(cell, LinearLayout.LayoutParams(0, -1, 1f))
        }
    }

    /** Marca el elemento activo de la barra: un círculo relleno en el color primario y el
     *  icono en primaryFg. Los demás vuelven al estado tenue. Si el destino no está en la
     *  barra (un tab desde «más»), no se marca. */
    fun selectBar(key: String) {
        selectedBar = key
        for ((t, cell) in barItems) {
            // A key with no bar cell, such as a destination reached only from the drawer, matches
            // nothing, so every cell is dimmed. selectedBar still records that key.
            val on = t == key
            // The "bubble" and "icon" tags set in buildBar are what these lookups find. Renaming a
            // tag there makes the lookup return null, and this line then throws.
            val bubble = cell.findViewWithTag<FrameLayout>("bubble")
            bubble.background = if (on) CalmaTheme.oval(CalmaTheme.primary) else null
            val ic = cell.findViewWithTag<ImageView>("icon")
            ic.imageTintList = android.content.res.ColorStateList.valueOf(
                if (on) CalmaTheme.primaryFg else CalmaTheme.mutedFg
            )
        }
    }

    /** Enciende o apaga el punto coral de «Más». */
    fun setUpdateDot(on: Boolean) { moreDot?.visibility = if (on) View.VISIBLE else View.GONE }

    /** Badge de la campana (la estática y la flotante a la vez) y del ítem "Avisos" del
     *  drawer.
     *
     *  En la campana, con más de 99 se muestra "99+". */
    fun setAvisos(n: Int) {
        // For example, n = 150 shows "99+" and n = 42 shows "42". A zero or negative count still
        // gets text, but the visibility check below hides both bells.
        val s = if (n > 99) "99+" else n.toString()
        for (b in listOf(bellBadge, floatBellBadge)) {
            b.text = s; b.visibility = if (n > 0) View.VISIBLE else View.GONE
        }
        // Unlike the bells, the drawer badge shows the raw count with no "99+" cap. It only
        // appears if buildDrawerItem registered an "avisos" row, and it hides for zero or negative
        // counts.
        drawerBadges["avisos"]?.let { it.text = n.toString(); it.visibility = if (n <= 0) View.GONE else View.VISIBLE }
    }

    // ───── PANEL LATERAL (Más) ─────
    private fun buildDrawer() {
        drawerPanel.orientation = LinearLayout.VERTICAL
        // Solo las esquinas del borde derecho redondeadas (la cara pegada al contenido
        // queda recta) → un GradientDrawable con radios por esquina, no un rounded uniforme.
        val panelBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(CalmaTheme.bg)
            val r = dp(28).toFloat()
            // radii por esquina: tl,tr, br,bl, en pares x,y
            cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
        }
        drawerPanel.background = panelBg
        drawerPanel.clipToOutline = true
        drawerPanel.isClickable = true // que el toque no atraviese al contenido

        // Cabecera del panel: marca + botón cerrar.
        val head = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(CalmaTheme.primary)
            setPadding(dp(22), dp(20), dp(14), dp(18))
        }
        val brandRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        brandRow.addView(CalmaTheme.text(ctx, "Cerca", 24f, CalmaTheme.primaryFg, 800), LinearLayout.LayoutParams(0, -2, 1f))
        val close = FrameLayout(ctx).apply {
            contentDescription = "Cerrar menú"; isClickable = true
            setOnClickListener { closeDrawer() }
            addView(CalmaTheme.icon(ctx, R.drawable.ms_close, CalmaTheme.primaryFg, 24), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        }
        brandRow.addView(close, LinearLayout.LayoutParams(dp(44), dp(44)))
        head.addView(brandRow)
        // Tarjeta de quién eres.
        val who = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        who.addView(drawerAvatar, LinearLayout.LayoutParams(dp(54), dp(54)).apply { rightMargin = dp(14) })
        val whoCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        whoCol.addView(drawerName); whoCol.addView(drawerSub, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
        who.addView(whoCol, LinearLayout.LayoutParams(0, -2, 1f))
        // Tapping anywhere on the identity card goes to "account".
        who.isClickable = true; who.setOnClickListener { onGo("account") }
        head.addView(who, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        drawerChips.orientation = LinearLayout.HORIZONTAL
        // Horizontal scrolling lets a long member list overflow the fixed 304dp panel instead of
        // being cut off.
        val chipScroll = android.widget.HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(drawerChips) }
        head.addView(chipScroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        drawerPanel.addView(head)

        // Lista de destinos por secciones. Cada ítem pinta su propio icono con color
        // apagado (lo recolorea selectDrawer) y lleva un badge oculto.
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(6), dp(12), dp(16)) }
        buildDrawerSection(list, "Principal")
        buildDrawerItem(list, "summary", R.drawable.ms_home, "Resumen")
        buildDrawerItem(list, "circle", R.drawable.ms_map, "Mapa del círculo")
        buildDrawerItem(list, "avisos", R.drawable.ms_notifications, "Avisos")
        buildDrawerSection(list, "Moverse")
        buildDrawerItem(list, "routes", R.drawable.ms_route, "Rutas")
        buildDrawerItem(list, "places", R.drawable.ms_location_on, "Lugares")
        buildDrawerItem(list, "parkings", R.drawable.ms_local_parking, "Aparcamientos")
        buildDrawerItem(list, "carmode", R.drawable.ms_speed, "En el coche")
        buildDrawerItem(list, "agenda", R.drawable.ms_event, "Agenda")
        buildDrawerItem(list, "coche", R.drawable.ms_directions_car, "Mis coches")
        buildDrawerItem(list, "gasolina", R.drawable.ms_local_gas_station, "Gasolineras")
        buildDrawerSection(list, "Familia")
        buildDrawerItem(list, "chat", R.drawable.ms_chat_bubble, "Chat")
        buildDrawerItem(list, "ranking", R.drawable.ms_emoji_events, "Ranking de pasos")
        buildDrawerItem(list, "flights", R.drawable.ms_flight, "Vuelos")
        buildDrawerItem(list, "family", R.drawable.ms_group, "Familia y círculos")
        buildDrawerSection(list, "Herramientas")
        buildDrawerItem(list, "weather", R.drawable.ms_partly_cloudy_day, "Tiempo y radar")
        buildDrawerItem(list, "radio", R.drawable.ms_radio, "Radio")
        buildDrawerItem(list, "lector", R.drawable.ms_rss_feed, "Lector de noticias")
        buildDrawerItem(list, "automations", R.drawable.ms_bolt, "Automatizaciones")
        buildDrawerItem(list, "web", R.drawable.ms_language, "Web de Cerca")
        buildDrawerItem(list, "novedades", R.drawable.ms_info, "Novedades de Cerca")
        buildDrawerItem(list, "share", R.drawable.ms_share, "Compartir Cerca")
        val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false; addView(list) }
        // The list takes the remaining height with weight 1, which keeps the footer buttons pinned
        // at the bottom of the panel.
        drawerPanel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Pie: Ajustes + Salir.
        val foot = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(14), dp(10), dp(14), dp(16)) }
        val settings = buildDrawerFootBtn("settings", R.drawable.ms_settings, "Ajustes", CalmaTheme.fg)
        foot.addView(settings, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(10) })
        foot.addView(buildDrawerFootBtn("exit", R.drawable.ms_logout, "Salir", CalmaTheme.coral), LinearLayout.LayoutParams(0, dp(48), 1f))
        drawerPanel.addView(foot)
    }

    private fun buildDrawerSection(list: LinearLayout, name: String) {
        val s = CalmaTheme.overline(ctx, name).apply { setPadding(dp(14), dp(18), 0, dp(6)) }
        list.addView(s)
    }

    private fun buildDrawerItem(list: LinearLayout, tab: String, icon: Int, label: String) {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), 0, dp(12), 0); isClickable = true; setOnClickListener { onGo(tab) }
        }
        // selectDrawer finds the icon and label by the "icon" and "label" tags, so they must stay
        // unique within each row.
        val ic = CalmaTheme.icon(ctx, icon, CalmaTheme.mutedFg, 22).apply { tag = "icon" }
        row.addView(ic, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(16) })
        val lab = CalmaTheme.text(ctx, label, 15f, CalmaTheme.fg, 600).apply { tag = "label" }
        row.addView(lab, LinearLayout.LayoutParams(0, -2, 1f))
        val badge = CalmaTheme.countBadge(ctx, 0).apply { visibility = View.GONE }
        // Maps are keyed by tab code. A repeated code would overwrite the earlier row's entries,
        // leaving that row untouched by selectDrawer and setAvisos.
        row.addView(badge); drawerBadges[tab] = badge
        drawerRows[tab] = row
        list.addView(row, LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(2) })
    }

    private fun buildDrawerFootBtn(tab: String, icon: Int, label: String, color: Int): LinearLayout {
        val b = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            background = CalmaTheme.card(ctx, 999f); CalmaTheme.elevate(this, 2f)
            isClickable = true; setOnClickListener { onGo(tab) }
        }
        b.addView(CalmaTheme.icon(ctx, icon, color, 20), LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(8) })
        b.addView(CalmaTheme.text(ctx, label, 14.5f, color, 700))
        return b
    }

    /** Marca la selección del drawer (fondo redondeado en acento, icono en primario y
     *  texto en accentFg). Los demás vuelven al estilo apagado; null no marca ninguno. */
    fun selectDrawer(key: String?) {
        drawerSelected = key
        for ((t, row) in drawerRows) {
            val on = t == key
            // A 999f radius exceeds half the 48dp row height, so the highlight renders as a pill.
            row.background = if (on) CalmaTheme.rounded(ctx, CalmaTheme.accent, 999f) else null
            val ic = row.findViewWithTag<ImageView>("icon")
            ic.imageTintList = android.content.res.ColorStateList.valueOf(if (on) CalmaTheme.primary else CalmaTheme.mutedFg)
            val lab = row.findViewWithTag<TextView>("label")
            lab.setTextColor(if (on) CalmaTheme.accentFg else CalmaTheme.fg)
            lab.typeface = CalmaTheme.sans(ctx, if (on) 700 else 600)
        }
    }

    /** Pinta quién eres en la cabecera del drawer. Si `photo` trae foto, la muestra; si
     *  no, las iniciales sobre su color. */
    fun setDrawerPerson(name: String, sub: String, color: Int, photo: android.graphics.Bitmap?) {
        drawerName.text = name; drawerSub.text = sub
        // Clearing first makes repeated calls replace the avatar instead of stacking photo and
        // initials.
        drawerAvatar.removeAllViews()
        if (photo != null) {
            // Foto recortada en círculo; manda sobre las iniciales.
            val iv = ImageView(ctx).apply {
                setImageBitmap(photo); scaleType = ImageView.ScaleType.CENTER_CROP
                // The oval background supplies the outline that clipToOutline crops the bitmap to.
                background = CalmaTheme.oval(color); clipToOutline = true
                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            }
            drawerAvatar.addView(iv, FrameLayout.LayoutParams(-1, -1))
        } else {
            val av = CalmaTheme.avatar(ctx, name, color, 54, 2)
            (av.background as android.graphics.drawable.GradientDrawable).setStroke(dp(2), 0x55FBF8F1)
            drawerAvatar.addView(av, FrameLayout.LayoutParams(-1, -1))
        }
    }

    /** Rehace los chips de miembros del drawer: (nombre, color). */
    fun setDrawerMembers(members: List<Pair<String, Int>>) {
        // Chips are rebuilt from scratch on every call; an empty list leaves the row empty.
        drawerChips.removeAllViews()
        for ((n, c) in members) {
            val chip = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(6), dp(12), dp(6))
                background = CalmaTheme.rounded(ctx, 0x24FFFFFF, 999f)
            }
            val dot = View(ctx).apply { background = CalmaTheme.oval(c) }
            chip.addView(dot, LinearLayout.LayoutParams(dp(8), dp(8)).apply { rightMargin = dp(6) })
            chip.addView(CalmaTheme.text(ctx, n, 12.5f, CalmaTheme.primaryFg, 600))
            drawerChips.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
        }
    }

    /**
     * DrawerLayout throws IllegalArgumentException if no child has this gravity, so all three
     * calls must keep using START like the panel.
     */
    fun openDrawer() = drawer.openDrawer(Gravity.START)
    fun closeDrawer() = drawer.closeDrawer(Gravity.START)
    fun isDrawerOpen() = drawer.isDrawerOpen(Gravity.START)
}
