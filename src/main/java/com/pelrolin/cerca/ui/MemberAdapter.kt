/*
 * Shows a list of family members in a RecyclerView, one card per MemberRow, with a tinted initial
 * or a photo avatar, a location line, battery level, a time line and chat/ring buttons. Rows are
 * matched across list updates by deviceId, and each bind fills every view from the row, so a
 * recycled holder never shows the previous member's data. When LookStore reports the Calma look,
 * styleCalma restyles the holder right after the initial and tint are set, and later steps pick
 * Calma colors for the battery text. Avatar photos come straight from AvatarLoader's cache when
 * present; otherwise the load goes to the loadAvatar callback.
 */
package com.pelrolin.cerca.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.AvatarLoader

/**
 * myDeviceId is a function and is called on every bind, so a change to the device id applies on
 * the next rebind. On a cache miss, loadAvatar receives the URL, the photo view and the bound
 * position.
 */
internal class MemberAdapter(
    private val myDeviceId: () -> String,
    private val onClick: (MemberRow) -> Unit,
    private val onChat: (MemberRow) -> Unit,
    private val onRing: (MemberRow) -> Unit,
    private val loadAvatar: (url: String, into: ImageView, adapterPos: Int) -> Unit,
) : ListAdapter<MemberRow, MemberAdapter.VH>(DIFF) {
    companion object {
        val DIFF = object : DiffUtil.ItemCallback<MemberRow>() {
            // Identity is by deviceId alone, so a moved or renamed member animates as the same
            // item; contents use MemberRow's equals, so any field difference rebinds the row.
            override fun areItemsTheSame(a: MemberRow, b: MemberRow) = a.deviceId == b.deviceId
            override fun areContentsTheSame(a: MemberRow, b: MemberRow) = a == b
        }
    }

    /**
     * Child views are looked up once per holder, so binding only assigns values.
     */
    class VH(val v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.avatar)
        val avatarPhoto: ImageView = v.findViewById(R.id.avatar_photo)
        val name: TextView = v.findViewById(R.id.name)
        val address: TextView = v.findViewById(R.id.address)
        val since: TextView = v.findViewById(R.id.since)
        val battery: TextView = v.findViewById(R.id.battery_pct)
        val actionsRow: View = v.findViewById(R.id.actions_row)
        val ring: MaterialButton = v.findViewById(R.id.btn_ring)
        val chat: MaterialButton = v.findViewById(R.id.btn_chat)
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val row = getItem(pos)
        h.name.text = row.name
        // Fallback: inicial tintada.
        h.avatar.text = row.name.trim().firstOrNull()?.uppercase() ?: "?"
        // In Calma mode styleCalma runs after this line and replaces this tint with CalmaTheme's
        // own device color.
        h.avatar.backgroundTintList = ColorStateList.valueOf(colorForDevice(row.deviceId))

        // Look Calma: restyle en runtime (sólo si está activo). La tipografía se pone
        // mediante `typeface` y los íconos se tiñen a `mutedFg`.
        val calma = LookStore.isCalma(h.v.context)
        if (calma) styleCalma(h, row)

        // Reset photo state ANTES de intentar cargar nueva (evita flash con
        // imagen vieja si el ViewHolder se recicla).
        h.avatarPhoto.setImageDrawable(null)
        h.avatarPhoto.visibility = View.GONE
        row.avatarUrl?.let { url ->
            val cached = AvatarLoader.peek(url)
            if (cached != null) {
                // Cache hit sincrónico: pintar inmediato, sin parpadeo.
                setRoundBitmap(h.avatarPhoto, cached)
            } else {
                // Cache miss: el caller se encarga de la carga.
                loadAvatar(url, h.avatarPhoto, pos)
            }
        }

        // Dirección o estado
        when {
            // Priority: a resolved address wins, then known coordinates without an address show
            // the lookup message, and otherwise the member is not sharing location.
            row.address != null -> h.address.text = row.address
            row.lat != null -> h.address.text = "Buscando dirección…"
            else -> h.address.text = "Aún no comparte ubicación"
        }

        // Batería (solo si hay pct); en Calma sin emoji y con colores del tema.
        val pct = row.batteryPct
        if (pct != null) {
            // Thresholds differ: the low icon and red text need pct < 20, but Calma's coral uses
            // pct <= 20, so 20% is coral in Calma yet shows the normal icon and grey otherwise.
            val icon = if (pct < 20) "🪫" else "🔋"
            h.battery.text = if (calma) "$pct%" else "$icon $pct%"
            h.battery.setTextColor(
                if (calma) {
                    if (pct <= 20) CalmaTheme.coral else CalmaTheme.mutedFg
                } else {
                    Color.parseColor(if (pct < 20) "#D32F2F" else "#555555")
                }
            )
            h.battery.visibility = View.VISIBLE
        } else {
            h.battery.visibility = View.GONE
        }

        // Estado / cuándo
        h.since.text = when {
            row.updatedMs == null -> ""
            // Está en movimiento AHORA — diferente a "ahí desde hace..."
            row.isMoving -> "En movimiento · actualizado ${prettyAge(row.ageSeconds ?: 0)}"
            // Tiempo que lleva en el mismo lugar.
            row.stationarySeconds != null ->
                "Aquí desde hace ${prettyAge(row.stationarySeconds)}"
            // Fallback: edad de la última actualización.
            else -> "Ahí desde hace ${prettyAge(row.ageSeconds ?: 0)}"
        }
        h.since.visibility = if (h.since.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // Botones de acción (no mostrar para uno mismo)
        val isSelf = row.deviceId == myDeviceId()
        h.actionsRow.visibility = if (isSelf) View.GONE else View.VISIBLE

        // Listeners are set again on every bind so each lambda captures the row now bound, not one
        // from before recycling.
        h.v.setOnClickListener { onClick(row) }
        h.chat.setOnClickListener { onChat(row) }
        h.ring.setOnClickListener { onRing(row) }
    }

    /** Look Calma: item de miembro como tarjeta flotante con márgenes. Tipografía por
     *  `typeface`, íconos re-tinteados a `mutedFg`, y píldoras con color crudo. */
    private fun styleCalma(h: VH, row: MemberRow) {
        val ctx = h.v.context
        // Converts dp to pixels for this context. The local pill function gives a button a flat
        // fill, no stroke and a very large corner radius, so its ends are fully round.
        val dp = { v: Int -> CalmaTheme.dp(ctx, v) }
        fun pill(b: MaterialButton, bg: Int, fg: Int, icon: Int) {
            b.backgroundTintList = ColorStateList.valueOf(bg)
            b.setTextColor(fg); b.iconTint = ColorStateList.valueOf(fg)
            b.setIconResource(icon); b.strokeWidth = 0
            b.cornerRadius = dp(999)
            b.typeface = CalmaTheme.sans(ctx, 700); b.isAllCaps = false
        }
        // Turns the item into a raised card, and the margins below apply only when the layout
        // params support margins.
        h.v.background = CalmaTheme.card(ctx, 22f); CalmaTheme.elevate(h.v, 1.5f)
        (h.v.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(dp(16), dp(6), dp(16), dp(6))
        h.avatar.backgroundTintList = ColorStateList.valueOf(CalmaTheme.colorForDevice(ctx, row.deviceId))
        h.avatar.typeface = CalmaTheme.sans(ctx, 800)
        h.name.typeface = CalmaTheme.sans(ctx, 700); h.name.setTextColor(CalmaTheme.fg)
        h.address.typeface = CalmaTheme.sans(ctx, 400); h.address.setTextColor(CalmaTheme.mutedFg)
        h.since.typeface = CalmaTheme.sans(ctx, 600); h.since.setTextColor(CalmaTheme.mutedFg)
        h.battery.typeface = CalmaTheme.mono(ctx, true)
        h.battery.setCompoundDrawablesRelativeWithIntrinsicBounds(
            ctx.getDrawable(R.drawable.ms_battery_5_bar)?.mutate()?.also {
                it.setTint(CalmaTheme.mutedFg); it.setBounds(0, 0, dp(14), dp(14))
            }, null, null, null)
        h.battery.compoundDrawablePadding = dp(3)
        pill(h.chat, CalmaTheme.primary, CalmaTheme.primaryFg, R.drawable.ms_chat_bubble)
        pill(h.ring, CalmaTheme.secondary, CalmaTheme.secondaryFg, R.drawable.ms_notifications)
    }

    private fun colorForDevice(deviceId: String): Int {
        val palette = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(),
            0xFF8E24AA.toInt(), 0xFFFB8C00.toInt(), 0xFF00897B.toInt(),
            0xFF5E35B1.toInt(), 0xFFD81B60.toInt(),
        )
        // Masking the sign bit keeps the index non-negative for negative hash codes: a hash of -1
        // becomes 2147483647, and 2147483647 % 8 = 7.
        val idx = (deviceId.hashCode() and 0x7fffffff) % palette.size
        return palette[idx]
    }

    /**
     * Integer division truncates, so 3599 s gives "59 min", 7200 gives "2 h" and 90000 gives "1
     * d"; any value under 60, negatives included, is "un momento".
     */
    private fun prettyAge(sec: Int): String = when {
        sec < 60 -> "un momento"
        sec < 3600 -> "${sec / 60} min"
        sec < 86400 -> "${sec / 3600} h"
        else -> "${sec / 86400} d"
    }
}
