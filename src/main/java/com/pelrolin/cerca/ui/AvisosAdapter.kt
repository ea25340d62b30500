/*
 * Shows a list of Aviso notifications in a RecyclerView, with one of two row styles. The
 * constructor flag calma sets the view type for every row: type 1 builds a CalmaAvisoVH in code,
 * and type 0 inflates item_aviso into a VH. submit swaps in a whole new list. onBindViewHolder
 * then passes each item and both callbacks to the holder's bind. That bind fills in the icon, the
 * texts, the severity colour, the read state and a relative time, and attaches the click and
 * long-click handlers.
 */
package com.pelrolin.cerca.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.NotificationCenter.Aviso
import com.pelrolin.cerca.assistant.NotificationCenter.Severity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter del centro de notificaciones.
 */
class AvisosAdapter(
    private val onClick: (Aviso) -> Unit,
    private val onLongClick: (Aviso) -> Boolean,
    private val calma: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so getItemCount reports 0 until submit is first called.
     */
    private var items: List<Aviso> = emptyList()

    /**
     * Stores the caller's list as is and redraws every row with notifyDataSetChanged; there is no
     * diffing, so changes are not animated per item.
     */
    fun submit(list: List<Aviso>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * The type depends only on calma and never on position, so all rows of one adapter share the
     * same holder class.
     */
    override fun getItemViewType(position: Int) = if (calma) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 1) CalmaAvisoVH(parent.context)
        else VH(LayoutInflater.from(parent.context).inflate(R.layout.item_aviso, parent, false))

    /**
     * The when is checked by holder class, so each holder receives the same item and callbacks
     * whichever style onCreateViewHolder built.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val a = items[position]
        when (holder) {
            is CalmaAvisoVH -> holder.bind(a, onClick, onLongClick)
            is VH -> holder.bind(a, onClick, onLongClick)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Builds its row entirely in code: an icon bubble, a text column, and an unread dot at the
     * end.
     */
    class CalmaAvisoVH(ctx: Context) :
        RecyclerView.ViewHolder(android.widget.LinearLayout(ctx)) {
        private val theme = CalmaTheme
        private val row = itemView as android.widget.LinearLayout
        private val bubble = android.widget.FrameLayout(ctx)
        private val icon = android.widget.ImageView(ctx)
        private val title = theme.text(ctx, "", 15f, theme.fg, 700)
        private val body = theme.text(ctx, "", 13f, theme.mutedFg).apply {
            maxLines = 3; ellipsize = android.text.TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.12f)
        }
        private val time = theme.text(ctx, "", 12f, theme.mutedFg, 600)
        private val dot = View(ctx).apply { background = theme.oval(theme.coral) }

        init {
            row.orientation = android.widget.LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(theme.dp(ctx, 14), theme.dp(ctx, 14),
                theme.dp(ctx, 16), theme.dp(ctx, 14))
            row.background = theme.card(ctx, 22f)
            theme.elevate(row, 1.5f)
            row.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = theme.dp(ctx, 10) }
            bubble.addView(icon, android.widget.FrameLayout.LayoutParams(
                theme.dp(ctx, 22), theme.dp(ctx, 22), Gravity.CENTER))
            row.addView(bubble, android.widget.LinearLayout.LayoutParams(
                theme.dp(ctx, 46), theme.dp(ctx, 46)).apply {
                rightMargin = theme.dp(ctx, 14)
            })

            val col = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                addView(title)
                addView(body, android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = theme.dp(ctx, 3)
                })
                addView(time, android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = theme.dp(ctx, 5)
                })
            }
            // Width 0 with weight 1 makes the text column take the space left between the 46dp
            // bubble and the 9dp dot, so long text wraps instead of pushing the dot out.
            row.addView(col, android.widget.LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(dot, android.widget.LinearLayout.LayoutParams(
                theme.dp(ctx, 9), theme.dp(ctx, 9)).apply {
                leftMargin = theme.dp(ctx, 10)
            })
        }

        fun bind(a: Aviso, onClick: (Aviso) -> Unit, onLongClick: (Aviso) -> Boolean) {
            // Only HIGH counts as urgent; an urgent item gets a coral bubble, the warning icon and
            // a white tint, whatever its bot is.
            val urgent = a.severity == Severity.HIGH
            bubble.background = theme.oval(if (urgent) theme.coral else theme.accent)
            // bot is matched case-insensitively; "flight" and "vuelos" share one icon, and any
            // unlisted bot falls back to the notifications icon.
            icon.setImageResource(
                if (urgent) R.drawable.ms_warning else when (a.bot.lowercase()) {
                    "gasolina" -> R.drawable.ms_local_gas_station
                    "flight", "vuelos" -> R.drawable.ms_flight
                    "coche" -> R.drawable.ms_build
                    "radio" -> R.drawable.ms_radio
                    "agenda" -> R.drawable.ms_event
                    else -> R.drawable.ms_notifications
                }
            )
            icon.imageTintList = ColorStateList.valueOf(
                if (urgent) 0xFFFFFFFF.toInt() else theme.primary
            )
            // Quita los símbolos iniciales del título (emojis, viñetas…)
            var cleanTitle = a.title.trimStart()
            // Finds the first letter, digit, '¿' or '¡'. For "🔔 ¿Llueve?" the emoji takes two
            // chars and the space one, so the index is 3 and the title becomes "¿Llueve?". A
            // result of -1 (no such char) or 0 leaves the trimmed title unchanged.
            val titleStart = cleanTitle.indexOfFirst { it.isLetterOrDigit() || it == '¿' || it == '¡' }
            if (titleStart > 0) cleanTitle = cleanTitle.substring(titleStart)
            title.text = cleanTitle
            body.text = a.body
            // GONE removes the blank body from the layout, so a title-only row collapses in
            // height.
            body.visibility = if (a.body.isBlank()) View.GONE else View.VISIBLE
            // A timestamp in the future gives a negative ago, which falls into the "Ahora" branch.
            val ago = System.currentTimeMillis() - a.createdAtMs
            // Integer division truncates, so 150,000 ms shows "Hace 2 min" and 7,200,000 ms shows
            // "Hace 2 h"; a createdAtMs of 0 shows no time at all.
            time.text = when {
                a.createdAtMs == 0L -> ""
                ago < 60_000L -> "Ahora"
                ago < 3_600_000L -> "Hace ${ago / 60_000} min"
                ago < 86_400_000L -> "Hace ${ago / 3_600_000} h"
                // This branch covers items 24 to 48 hours old whose timestamp plus one day falls
                // on today, which means they were created on yesterday's calendar date; older
                // items show the day and month instead.
                ago < 86_400_000L * 2 && android.text.format.DateUtils.isToday(a.createdAtMs + 86_400_000L) ->
                    "Ayer · " + SimpleDateFormat("HH:mm", Locale("es")).format(Date(a.createdAtMs))
                else -> SimpleDateFormat("d MMM · HH:mm", Locale("es")).format(Date(a.createdAtMs))
            }
            // INVISIBLE keeps the dot's 9dp slot, so the text column does not change width between
            // read and unread rows.
            dot.visibility = if (a.read) View.INVISIBLE else View.VISIBLE
            title.alpha = if (a.read) 0.75f else 1f
            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures the item currently shown.
            row.setOnClickListener { onClick(a) }
            row.setOnLongClickListener { onLongClick(a) }
        }
    }

    /**
     * Looks up the views of the inflated item_aviso layout once, when the holder is created, so
     * bind only updates their contents.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val card: CardView = v.findViewById(R.id.aviso_card)
        private val bar: View = v.findViewById(R.id.aviso_severity_bar)
        private val icon: TextView = v.findViewById(R.id.aviso_icon)
        private val title: TextView = v.findViewById(R.id.aviso_title)
        private val body: TextView = v.findViewById(R.id.aviso_body)
        private val time: TextView = v.findViewById(R.id.aviso_time)
        private val unread: View = v.findViewById(R.id.aviso_unread_dot)

        fun bind(a: Aviso, onClick: (Aviso) -> Unit, onLongClick: (Aviso) -> Boolean) {
            icon.text = iconFor(a.bot)
            title.text = a.title
            body.text = a.body
            body.visibility = if (a.body.isBlank()) View.GONE else View.VISIBLE
            time.text = timeLabel(a.bot, a.createdAtMs)
            // The default severity colour is set first; the Calma branch below overrides it and
            // the text colours whenever LookStore.isCalma returns true, and that check runs on
            // every bind.
            bar.setBackgroundColor(colorFor(a.severity))
            if (LookStore.isCalma(itemView.context)) {
                CalmaTheme.styleViewTree(itemView)
                title.setTextColor(CalmaTheme.fg)
                body.setTextColor(CalmaTheme.mutedFg)
                time.setTextColor(CalmaTheme.mutedFg)
                bar.setBackgroundColor(if (a.severity == Severity.HIGH) CalmaTheme.coral else CalmaTheme.primary)
            }
            // Unlike the Calma row, the unread dot here uses GONE, so read and unread rows can
            // differ in layout.
            unread.visibility = if (a.read) View.GONE else View.VISIBLE
            card.alpha = if (a.read) 0.72f else 1f
            card.setOnClickListener { onClick(a) }
            card.setOnLongClickListener { onLongClick(a) }
        }

        /**
         * The emoji mapping differs from the Calma icons: "compra" has its own entry here, while
         * "flight" and "vuelos" fall through to the bell.
         */
        private fun iconFor(bot: String) = when (bot.lowercase()) {
            "gasolina" -> "⛽"
            "compra" -> "🛒"
            "agenda" -> "📅"
            "coche" -> "🚗"
            "radio" -> "🎵"
            else -> "🔔"
        }

        /**
         * A when used as an expression must cover every case, so this compiles only while these
         * three branches cover every Severity value.
         */
        private fun colorFor(sev: Severity) = when (sev) {
            Severity.HIGH -> 0xFFE53935.toInt()
            Severity.MEDIUM -> 0xFFF9A825.toInt()
            Severity.LOW -> 0xFF43A047.toInt()
        }

        /**
         * Always starts with the bot tag. Examples: ms 0 returns "/radio", and an item three days
         * old (259,200,000 ms) returns "/radio · hace 3 días"; anything seven or more days old
         * shows only the day and month.
         */
        private fun timeLabel(bot: String, ms: Long): String {
            val tag = "/$bot"
            if (ms == 0L) return tag
            val diff = System.currentTimeMillis() - ms
            val rel = when {
                diff < 60_000L -> "ahora"
                diff < 3_600_000L -> "hace ${diff / 60_000} min"
                diff < 86_400_000L -> "hace ${diff / 3_600_000} h"
                diff < 7 * 86_400_000L -> "hace ${diff / 86_400_000} días"
                else -> SimpleDateFormat("d MMM", Locale("es")).format(Date(ms))
            }
            return "$tag · $rel"
        }
    }
}
