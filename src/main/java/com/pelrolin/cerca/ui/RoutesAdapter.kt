package com.pelrolin.cerca.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.RouteEntity
import java.util.Locale

/** Lista de trayectos: modo y cuándo, distancia y horas; tocar uno lo abre en el mapa. */
class RoutesAdapter(private val onClick: (RouteEntity) -> Unit) : RecyclerView.Adapter<RoutesAdapter.VH>() {

    private val items = mutableListOf<RouteEntity>()

    fun getItem(pos: Int): RouteEntity = items[pos]

    fun submit(list: List<RouteEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = items[position]
        val mode = when (r.mode) {
            "vehicle" -> "🚗 En coche"
            "cycling" -> "🚴 En bici"
            "running" -> "🏃 Corriendo"
            else -> "🚶 Andando"
        }
        holder.title.text = "$mode · ${formatWhen(r.startMs)}"
        val until = r.endMs?.let { formatTime(it) } ?: "en curso"
        holder.subtitle.text = String.format(Locale.getDefault(), "%.2f km · %s – %s",
            r.distanceMeters / 1000.0, formatTime(r.startMs), until)
        holder.v.setOnClickListener { onClick(r) }
    }

    override fun getItemCount() = items.size

    class VH(val v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
    }
}
