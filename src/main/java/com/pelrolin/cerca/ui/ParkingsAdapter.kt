/*
 * Shows saved parking spots as RecyclerView rows. Each row shows the address with the time and
 * accuracy, or the time with coordinates when there is no address. submit swaps in a new list and
 * redraws every row. Binding wires a tap to onClick, a long press to a popup menu and the
 * directions button to a walk or drive chooser, and both routes call Intents.openNavigation. When
 * paired is true, styleCalma restyles each row after its text is set and puts the spot's age in
 * place of the accuracy.
 */
package com.pelrolin.cerca.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingEntity
import java.util.Locale

class ParkingsAdapter(
    private val onClick: (ParkingEntity) -> Unit,
    private val onDeleteRequest: (ParkingEntity) -> Unit,
    private val paired: Boolean = false
) : RecyclerView.Adapter<ParkingsAdapter.VH>() {

    /**
     * The adapter keeps its own copy, so later changes to a list passed to submit only show after
     * another submit.
     */
    private val items = mutableListOf<ParkingEntity>()

    fun getItem(pos: Int): ParkingEntity = items[pos]

    fun submit(list: List<ParkingEntity>) {
        items.clear()
        items.addAll(list)
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_parking, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        if (!item.address.isNullOrBlank()) {
            holder.title.text = item.address
            // Accuracy is truncated, not rounded, so 7.9 shows as "±7 m". A null accuracy adds
            // nothing.
            holder.subtitle.text = formatWhen(item.timestamp) +
                (item.accuracy?.let { " · ±${it.toInt()} m" } ?: "")
        } else {
            holder.title.text = formatWhen(item.timestamp)
            // Coordinates use five decimals and the default locale, so some locales print commas
            // as the decimal mark.
            holder.subtitle.text = String.format(
                java.util.Locale.getDefault(),
                "%.5f, %.5f%s",
                item.lat, item.lng, item.accuracy?.let { " · ±${it.toInt()} m" } ?: ""
            )
        }

        // Listeners are set again on every bind so a recycled holder acts on its current item, not
        // an earlier one.
        holder.v.setOnClickListener { onClick(item) }
        holder.v.setOnLongClickListener { showParkingContextMenu(holder.v, item); true }
        holder.btnDirections.setOnClickListener { showDirectionsChooser(it, item) }

        // This must run after the subtitle is set, because styleCalma rewrites that text.
        if (paired) styleCalma(holder, item)
    }

    private fun styleCalma(h: VH, item: ParkingEntity) {
        val k = CalmaTheme
        val ctx = h.v.context
        val dp = { v: Int -> k.dp(ctx, v) }

        // Tarjeta con sombra y acento en el icono/chip.
        h.v.background = k.card(ctx, 20f)
        k.elevate(h.v, 1.5f)
        (h.v.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(dp(16), dp(5), dp(16), dp(5))
        h.v.setPadding(dp(14), dp(14), dp(10), dp(14))

        // Icono sobre chip ovalado.
        (h.v.findViewById<ImageView>(R.id.icon))?.let { ic ->
            ic.setImageResource(R.drawable.ms_local_parking)
            ic.imageTintList = ColorStateList.valueOf(k.primary)
            ic.setColorFilter(k.primary)
            ic.background = k.oval(k.accent)
            ic.setPadding(dp(9), dp(9), dp(9), dp(9))
        }

        // Jerarquía: título en negrita, subtítulo atenuado.
        h.title.typeface = k.sans(ctx, 700)
        h.title.setTextColor(k.fg)
        h.title.textSize = 15f
        h.subtitle.typeface = k.sans(ctx, 400)
        h.subtitle.setTextColor(k.mutedFg)

        // Antigüedad: "Ahora" / "Hace X min" / "Hace X h" / "Hace X d".
        val ageTxt = run {
            // Integer division rounds down, so 90 minutes gives "Hace 1 h" and 1500 minutes gives
            // "Hace 1 d". A timestamp in the future gives a negative value and shows "Ahora".
            val diffMin = (System.currentTimeMillis() - item.timestamp) / (60_000L)
            when {
                diffMin < 1 -> "Ahora"
                diffMin < 60 -> "Hace $diffMin min"
                diffMin < 24 * 60 -> "Hace ${diffMin / 60} h"
                else -> "Hace ${diffMin / (24 * 60)} d"
            }
        }

        // Botón Cómo llegar (ruta).
        h.btnDirections.setImageResource(R.drawable.ms_route)
        h.btnDirections.imageTintList = android.content.res.ColorStateList.valueOf(k.primary)
        // The subtitle rewrite below strips the accuracy part and adds the lowercased age, so "… ·
        // ±12 m" becomes "… · hace 5 min".
        h.btnDirections.contentDescription = "Cómo llegar · $ageTxt"
        // Sustituye la precisión del subtítulo por la antigüedad.
        h.subtitle.text = "${h.subtitle.text.toString().replace(Regex(" · ±\\d+ m"), "")} · ${ageTxt.lowercase(Locale.ROOT)}"
    }

    /** Cómo llegar desde un aparcamiento guardado (reutiliza openNavigation). */
    private fun showDirectionsChooser(anchor: View, item: ParkingEntity) {
        val ctx = anchor.context
        AlertDialog.Builder(ctx)
            .setTitle("Cómo llegar")
            .setItems(arrayOf("🚶 Andando", "🚗 En coche")) { _, which ->
                Intents.openNavigation(ctx, item.lat, item.lng, which == 0)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showParkingContextMenu(anchor: View, item: ParkingEntity) {
        PopupMenu(anchor.context, anchor).apply {
            // The ids 1 to 4 here must match the cases in the click listener below.
            menu.add(0, 1, 0, "Cómo llegar andando")
            menu.add(0, 2, 1, "Cómo llegar en coche")
            menu.add(0, 3, 2, "Ver en mapa")
            menu.add(0, 4, 3, "Eliminar")
            setOnMenuItemClickListener { mi ->
                when (mi.itemId) {
                    1 -> Intents.openNavigation(anchor.context, item.lat, item.lng, true)
                    2 -> Intents.openNavigation(anchor.context, item.lat, item.lng, false)
                    3 -> onClick(item)
                    // The caller deletes; the adapter never removes the row itself.
                    4 -> onDeleteRequest(item)
                }
                // Returning true marks every menu click as handled, including ids with no case.
                true
            }
            show()
        }
    }

    override fun getItemCount() = items.size

    /**
     * Views are looked up once per holder, so the row layout must contain title, subtitle and
     * btn_directions.
     */
    class VH(val v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val btnDirections: ImageButton = v.findViewById(R.id.btn_directions)
    }
}
