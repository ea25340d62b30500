/*
 * Shows the saved places as a list fed by a flow from ParkingRepository, in one of two looks: a
 * classic row adapter, or a card adapter with a two-button footer that replaces it when the host
 * activity runs the "Sereno" shell. onViewCreated wires the views and then collects the flow into
 * both adapters, the card one only if it was set up. onResume and the wifi permission callback
 * call refreshWifiAviso, which shows or hides the wifi scanning notice and rebinds rows, because
 * their wifi text reads that same setting. A tap on a place opens MapActivity with its coordinates
 * as extras, and the add actions open it with or without "create_here".
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.db.PlaceIcons
import com.pelrolin.cerca.service.AddressResolver
import com.pelrolin.cerca.service.WifiFingerprint

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Lugares guardados, observados desde [ParkingRepository.places].
 *
 * Tocar una fila abre el lugar en el mapa.
 */
class PlacesFragment : Fragment(R.layout.fragment_places) {

    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    /**
     * Built with the fragment and set on the recycler in onViewCreated; it keeps receiving every
     * list through submit even after setupCalma replaces it on the recycler.
     */
    private val adapter = Adapter { p -> openInMap(p) }
    /**
     * Null unless setupCalma ran; every use goes through ?. so the classic look works without it.
     */
    private var calmaAdapter: CalmaAdapter? = null
    /**
     * Nullable so that refreshWifiAviso does nothing to the notice before onViewCreated has found
     * it.
     */
    private var wifiAviso: TextView? = null

    /** Punto de entrada real al flujo de permiso: el aviso ES el botón. */
    private val wifiAsk = WifiScanAsk(
        this, { context }, { refreshWifiAviso() },
    )

    /**
     * Returns early when the fragment has no Context, since scanAlwaysOn needs one. Both adapters
     * are notified because each row's wifi text calls scanAlwaysOn while binding, so a changed
     * setting only shows after a rebind.
     */
    private fun refreshWifiAviso() {
        val ctx = context ?: return
        val ok = WifiFingerprint.scanAlwaysOn(ctx)
        android.util.Log.i("WifiHuella", "Sitios: búsqueda de redes = $ok")
        wifiAviso?.visibility = if (ok) View.GONE else View.VISIBLE
        // Rebind del contador ("aprendiendo sus redes…") sin recargar la lista.
        adapter.notifyDataSetChanged()
        calmaAdapter?.notifyDataSetChanged()
    }

    // Re-evaluar el aviso cada vez que se vuelve a la pantalla.
    override fun onResume() {
        super.onResume()
        refreshWifiAviso()
    }

    /**
     * Order matters here: recycler and empty must be assigned before setupCalma, which pads the
     * recycler, recolors the empty text and swaps the adapter, and the flow is collected last so
     * the first list already reaches the card adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        recycler = view.findViewById(R.id.recycler)
        empty = view.findViewById(R.id.empty)
        // El aviso de búsqueda de redes Wi-Fi es tocable: el click PIDE el
        // permiso directamente. Sin paso intermedio.
        wifiAviso = view.findViewById<TextView>(R.id.wifi_aviso).also { v ->
            v.setOnClickListener { wifiAsk.askNow() }
        }
        recycler.layoutManager = LinearLayoutManager(ctx)
        recycler.adapter = adapter

        // El estilo "Sereno" sobrescribe la pantalla entera: lista, aviso y los
        // dos botones. En clásico se queda como estaba.
        val host = activity as? HomeActivity
        // The Sereno shell wins over the stored look: with the shell the whole screen is rebuilt;
        // with only LookStore.isCalma the classic layout and its floating buttons stay, just
        // recolored and padded.
        if (host?.isCalmaShell() == true) {
            setupCalma(view)
        } else if (LookStore.isCalma(ctx)) {
            // Sin el shell Sereno: solo fondo y colores del tema.
            view.setBackgroundColor(CalmaTheme.bg)
            recycler.setPadding(0, CalmaTheme.dp(ctx, 8), 0, CalmaTheme.dp(ctx, 92))
            CalmaTheme.styleViewTree(view)
        }

        view.findViewById<View>(R.id.fab_here).setOnClickListener {
            // Abrir el mapa pidiendo crear un lugar aquí.
            startActivity(
                Intent(ctx, MapActivity::class.java)
                    .putExtra("create_here", true)
            )
        }
        val fabAdd = view.findViewById<FloatingActionButton>(R.id.fab_add)
        // The toast tells the user that places are made by long-pressing on the map, and the map
        // then opens with no extras.
        fabAdd.setOnClickListener {
            Toast.makeText(
                ctx, "Mantén pulsado en el mapa para crear un lugar", Toast.LENGTH_LONG,
            ).show()
            startActivity(Intent(ctx, MapActivity::class.java))
        }

        val repo = ParkingRepository.get(ctx)
        // Tied to the view lifecycle, so collection stops when the view is destroyed;
        // collectLatest abandons an unfinished handler when a newer list arrives. An empty list
        // shows the empty text, yet in the card look the footer row still appears.
        viewLifecycleOwner.lifecycleScope.launch {
            repo.places().collectLatest { list ->
                adapter.submit(list)
                calmaAdapter?.submit(list)
                empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /** Rehace la pantalla con el estilo "Sereno": lista de tarjetas y los dos
     *  botones, todo mandado por [CalmaTheme]. Los botones flotantes se
     *  ocultan y se meten en el pie del RecyclerView. */
    private fun setupCalma(view: View) {
        // Both floating buttons are hidden because the card adapter draws its own copies in its
        // footer row.
        val ctx = requireContext()
        val T = CalmaTheme
        view.setBackgroundColor(T.bg)
        view.findViewById<View>(R.id.fab_here).visibility = View.GONE
        view.findViewById<View>(R.id.fab_add).visibility = View.GONE
        recycler.setPadding(0, T.dp(ctx, 4), 0, T.dp(ctx, 16))

        // The cast assumes the notice's parent gives it margin-capable layout params; it throws
        // otherwise.
        wifiAviso?.apply {
            background = T.rounded(ctx, 0xFFFBEFD9.toInt(), 20f)
            setTextColor(T.fg)
            typeface = T.sans(ctx, 600)
            textSize = 13.5f
            (layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = T.dp(ctx, 16)
                rightMargin = T.dp(ctx, 16)
            }
        }
        empty.setTextColor(T.mutedFg)

        // The card adapter gets the view's lifecycle scope, so address lookups it launches are
        // cancelled with the view. onHere and onNew repeat what fab_here and fab_add do.
        val ca = CalmaAdapter(
            onOpen = { openInMap(it) },
            onHere = { startActivity(Intent(ctx, MapActivity::class.java).putExtra("create_here", true)) },
            onNew = {
                Toast.makeText(ctx, "Mantén pulsado en el mapa para crear un lugar", Toast.LENGTH_LONG).show()
                startActivity(Intent(ctx, MapActivity::class.java))
            },
            scope = viewLifecycleOwner.lifecycleScope,
        )
        calmaAdapter = ca
        // This replaces the classic adapter on the recycler, but both keep receiving submit calls
        // from the collector.
        recycler.adapter = ca
    }

    /**
     * Only the coordinates reach the map, as focus_lat and focus_lng; the place id is not passed.
     */
    private fun openInMap(p: PlaceEntity) {
        startActivity(
            Intent(requireContext(), MapActivity::class.java)
                .putExtra("focus_lat", p.lat)
                .putExtra("focus_lng", p.lng)
        )
    }

    private class Adapter(
        private val onOpen: (PlaceEntity) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {

        private val items = mutableListOf<PlaceEntity>()

        /**
         * The whole list is replaced and notifyDataSetChanged rebinds every row, so there are no
         * item animations.
         */
        fun submit(list: List<PlaceEntity>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.icon)
            val title: TextView = v.findViewById(R.id.title)
            val subtitle: TextView = v.findViewById(R.id.subtitle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_place_row, parent, false)
            return VH(v)
        }

        /**
         * Each bind reads LookStore and WifiFingerprint fresh, so changes to either appear only
         * when rows are rebound.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            holder.title.text = p.name
            // Subtítulo: coordenadas + estado de la "huella wifi" (aviso si la
            // búsqueda de redes Wi-Fi está desactivada).
            val ctx = holder.itemView.context
            val sereno = com.pelrolin.cerca.ui.LookStore.isCalma(ctx)
            val n = com.pelrolin.cerca.service.WifiFingerprint.habitualCount(ctx, p.id)
            // Places with notifyOnEnter false get no wifi text. Example with a dot-decimal default
            // locale: radiusM 150.7, lat 40.4168, lng -3.7038, scanning on and n = 3 give "radio
            // 150 m · 40.41680, -3.70380 · reconoce 3 redes wifi"; toInt truncates the radius.
            val huella = if (!p.notifyOnEnter) ""
            else if (!com.pelrolin.cerca.service.WifiFingerprint.scanAlwaysOn(ctx))
                " · wifi: activa «Búsqueda de redes Wi-Fi» en Ajustes › Ubicación"
            else {
                if (n > 0) " · reconoce $n redes wifi" else " · aprendiendo sus redes wifi"
            }
            // String.format follows the default locale, so the decimal separator of the
            // coordinates can differ between devices.
            holder.subtitle.text =
                "radio ${p.radiusM.toInt()} m · %.5f, %.5f".format(p.lat, p.lng) + huella
            holder.icon.setImageResource(
                PlaceIcons.drawableOf(p.icon) ?: R.drawable.ic_place_default
            )
            // Both branches set the icon background, padding and color filter, because recycled
            // holders keep whatever the last bind set.
            if (sereno) {
                // Tarjeta propia + icono en cápsula, mandado por CalmaTheme.
                val T = com.pelrolin.cerca.ui.CalmaTheme
                holder.itemView.background = T.rounded(ctx, T.card, 22f, T.border)
                holder.itemView.elevation = T.dpF(ctx, 2f)
                val pad = T.dp(ctx, 16)
                holder.itemView.setPadding(pad, T.dp(ctx, 14), pad, T.dp(ctx, 14))
                (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    leftMargin = T.dp(ctx, 14); rightMargin = T.dp(ctx, 14)
                    topMargin = T.dp(ctx, 6); bottomMargin = T.dp(ctx, 6)
                }
                holder.icon.background = T.rounded(ctx, T.accent, 13f)
                holder.icon.setPadding(T.dp(ctx, 8), T.dp(ctx, 8), T.dp(ctx, 8), T.dp(ctx, 8))
                holder.icon.setColorFilter(T.accentFg)
                holder.title.setTextColor(T.fg)
                holder.subtitle.setTextColor(T.mutedFg)
            } else {
                holder.icon.background = null
                holder.icon.setPadding(0, 0, 0, 0)
                holder.icon.setColorFilter(p.colorArgb)
            }
            // The listener is replaced on every bind so it captures the place currently shown.
            holder.itemView.setOnClickListener { onOpen(p) }
        }

        override fun getItemCount() = items.size
    }

    /** Versión "Sereno": tarjeta propia (avatar en cápsula, nombre, dirección,
     *  píldoras de radio/wifi). Las direcciones se piden una vez por lugar
     *  y se cachean en memoria (no van a la BD). */
    private class CalmaAdapter(
        private val onOpen: (PlaceEntity) -> Unit,
        private val onHere: () -> Unit,
        private val onNew: () -> Unit,
        private val scope: kotlinx.coroutines.CoroutineScope,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val items = mutableListOf<PlaceEntity>()
        fun submit(list: List<PlaceEntity>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        /**
         * One extra item for the footer: with 3 places the count is 4 and position 3 has view type
         * 1; with no places only the footer is shown.
         */
        override fun getItemCount() = items.size + 1
        override fun getItemViewType(position: Int) = if (position == items.size) 1 else 0

        class Row(v: View, val icon: ImageView, val title: TextView, val address: TextView, val tags: LinearLayout) : RecyclerView.ViewHolder(v)

        /**
         * Every view is built in code; view type 1 gives the footer and any other type gives a
         * place card.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context; val T = CalmaTheme; fun d(v: Int) = T.dp(ctx, v)
            if (viewType == 1) {
                val foot = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(d(16), d(10), d(16), d(8)); layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
                // Zero widths with weights 1 and 1.2 split the space left after the 10 dp margin,
                // so "Nuevo lugar" gets 1.2/2.2, about 55 %, of it.
                foot.addView(makeButton(ctx, T, ::d, "Estoy aquí", R.drawable.ms_location_on, T.accent, T.accentFg, onHere),
                    LinearLayout.LayoutParams(0, d(52), 1f).apply { rightMargin = d(10) })
                foot.addView(makeButton(ctx, T, ::d, "Nuevo lugar", R.drawable.ms_add, T.primary, T.primaryFg, onNew),
                    LinearLayout.LayoutParams(0, d(52), 1.2f))
                // An anonymous holder is enough because the footer is never bound;
                // onBindViewHolder leaves it alone when the Row cast fails.
                return object : RecyclerView.ViewHolder(foot) {}
            }
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(d(16), d(16), d(16), d(16)); background = T.card(ctx, 24f); T.elevate(this, 2f)
                // The ripple's mask has the card's shape, so touch feedback stays inside the
                // rounded corners.
                isClickable = true; foreground = android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x14004B59), null, T.card(ctx, 24f))
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(d(16), d(6), d(16), d(6)) }
            }
            val iconBubble = android.widget.FrameLayout(ctx).apply { background = T.oval(T.accent) }
            val iv = ImageView(ctx); iconBubble.addView(iv, android.widget.FrameLayout.LayoutParams(d(22), d(22), Gravity.CENTER))
            card.addView(iconBubble, LinearLayout.LayoutParams(d(48), d(48)).apply { rightMargin = d(14) })
            val textCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val title = T.text(ctx, "", 16f, T.fg, 700).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            val addr = T.text(ctx, "", 12.5f, T.mutedFg).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            val tags = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            textCol.addView(title); textCol.addView(addr, LinearLayout.LayoutParams(-1, -2).apply { topMargin = d(3) })
            textCol.addView(tags, LinearLayout.LayoutParams(-2, -2).apply { topMargin = d(8) })
            card.addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(T.icon(ctx, R.drawable.ms_chevron_right, T.mutedFg, 22))
            /**
             * Row keeps the four views that binding changes, so onBindViewHolder needs no lookups.
             */
            return Row(card, iv, title, addr, tags)
        }

        private fun makeButton(
            ctx: android.content.Context, T: CalmaTheme, d: (Int) -> Int,
            label: String, icon: Int, bg: Int, fg: Int, onClick: () -> Unit,
        ): LinearLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            background = T.rounded(ctx, bg, 999f); isClickable = true
            setOnClickListener { onClick() }
            addView(T.icon(ctx, icon, fg, 20), LinearLayout.LayoutParams(d(20), d(20)).apply { rightMargin = d(8) })
            addView(T.text(ctx, label, 15f, fg, 700))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The footer is not a Row and returns here, so items[position] is never read at
            // position items.size.
            val h = holder as? Row ?: return
            val p = items[position]; val ctx = h.itemView.context; val T = CalmaTheme; fun d(v: Int) = T.dp(ctx, v)
            h.title.text = p.name
            h.icon.setImageResource(PlaceIcons.drawableOf(p.icon) ?: R.drawable.ms_location_on)
            h.icon.imageTintList = android.content.res.ColorStateList.valueOf(T.primary)
            h.icon.setColorFilter(T.primary)

            // Keyed by place and position, so a moved place is looked up again.
            val key = "${p.id}@${p.lat},${p.lng}"
            val cached = addressCache[key]
            // Coordinates are shown until a lookup succeeds; an exception or a blank result is
            // never cached, so the lookup is tried again on a later bind.
            h.address.text = cached ?: "%.5f, %.5f".format(p.lat, p.lng)
            if (cached == null) {
                val pid = p.id
                // The holder's current position is checked, not the captured one: a NO_POSITION of
                // -1 fails the indices test, and a row rebound to another place fails the id test.
                scope.launch {
                    val resolved = runCatching { AddressResolver.reverse(p.lat, p.lng) }.getOrNull()
                    if (!resolved.isNullOrBlank()) {
                        addressCache[key] = resolved
                        // La fila puede haberse reciclado para otro lugar mientras tanto.
                        if (h.bindingAdapterPosition in items.indices && items[h.bindingAdapterPosition].id == pid)
                            h.address.text = resolved
                    }
                }
            }

            // Cleared first because a recycled row still holds the pills of its previous place.
            h.tags.removeAllViews()
            fun tag(text: String, icon: Int?, mono: Boolean, warn: Boolean = false) {
                val t = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(d(9), d(4), d(10), d(4)); background = T.rounded(ctx, if (warn) 0xFFFBEFD9.toInt() else T.muted, 999f)
                }
                if (icon != null) t.addView(T.icon(ctx, icon, T.mutedFg, 14), LinearLayout.LayoutParams(d(14), d(14)).apply { rightMargin = d(5) })
                t.addView(T.text(ctx, text, 11.5f, T.secondaryFg, 600, mono))
                h.tags.addView(t, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = d(6) })
            }
            // The radius pill always comes first. The wifi pill appears only when notifyOnEnter is
            // set, and the warning replaces the count when scanning is off, in the same order as
            // the classic subtitle.
            tag("${p.radiusM.toInt()} m", null, true)
            if (p.notifyOnEnter) {
                val n = WifiFingerprint.habitualCount(ctx, p.id)
                when {
                    !WifiFingerprint.scanAlwaysOn(ctx) -> tag("Wi-Fi sin activar", R.drawable.ms_wifi, false, warn = true)
                    n > 0 -> tag("Huella Wi-Fi · $n", R.drawable.ms_wifi, false)
                    else -> tag("Aprendiendo Wi-Fi", R.drawable.ms_wifi, false)
                }
            }
            // The listener is replaced on every bind so it opens the place now shown.
            h.itemView.setOnClickListener { onOpen(p) }
        }

        /**
         * This lives in the companion, so it is shared by every CalmaAdapter and outlives the
         * fragment's views for the life of the process. It is keyed by place id and position.
         */
        companion object { val addressCache = mutableMapOf<String, String>() }
    }
}
