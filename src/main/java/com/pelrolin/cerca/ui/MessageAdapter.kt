/*
 * Binds chat messages to two bubble layouts picked by direction, and decides what each row shows
 * by testing the message text in a fixed order: shared route, marked listing payload, media
 * payload, then plain text. submit replaces the whole list. onBindViewHolder first styles the
 * bubble when LookStore.isCalma is true and builds the time label, with a state mark on outgoing
 * messages. It then resets every media view and listener before filling in the branch that
 * matched. Media rows go through bindMedia, which reads the activity's media cache, and taps go to
 * onMediaTap while long presses go to activity.showMessageActions.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.ChatStore
import com.pelrolin.cerca.family.SharedMediaPayload
import com.pelrolin.cerca.family.SharedRoutePayload

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** Adaptador de mensajes del chat. Multi-tipo: mensaje, ruta, anuncio, media, documento, audio. */
class MessageAdapter(
    private val activity: ChatActivity,
    private val onMediaTap: (ChatStore.ChatMessage) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.VH>() {
    /**
     * The adapter's own copy of the rows; submit overwrites it, so callers must always pass the
     * complete list.
     */
    private val items = mutableListOf<ChatStore.ChatMessage>()
    /**
     * Uses the default locale as it is when the adapter is built; "HH:mm" is 24-hour, so a message
     * at 1:05 PM shows 13:05.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Passing an empty list empties the chat; every row is rebound because notifyDataSetChanged
     * carries no per-item changes.
     */
    fun submit(list: List<ChatStore.ChatMessage>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    override fun getItemCount() = items.size
    /**
     * 1 means outgoing and 0 means everything else; onCreateViewHolder relies on these same two
     * values.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].direction == ChatStore.ChatMessage.Direction.OUT) 1 else 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Both layouts must contain every id that VH looks up, because VH stores them in non-null
        // fields.
        val layout = if (viewType == 1) R.layout.item_message_out else R.layout.item_message_in
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        // Burbuja redondeada asimétrica — la esquina inferior del lado del emisor (bottom-right en out,
        // bottom-left en in) se afina a 6dp; el resto a 20dp.
        if (LookStore.isCalma(holder.itemView.context)) {
            val ctx = holder.itemView.context
            val bubble = holder.itemView.findViewById<View>(R.id.bubble)
            // Converts the corner radii from dp to pixels for this context's density.
            val r = CalmaTheme.dpF(ctx, 20f); val tail = CalmaTheme.dpF(ctx, 6f)
            val out = m.direction == ChatStore.ChatMessage.Direction.OUT
            bubble?.background = GradientDrawable().apply {
                setColor(if (out) CalmaTheme.primary else CalmaTheme.card)
                // cornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so indices 4–5 are bottom-right and 6–7 are bottom-left.
                cornerRadii = if (out)
                    floatArrayOf(r, r, r, r, tail, tail, r, r)   // bottom-right chico (outbound)
                else
                    floatArrayOf(r, r, r, r, r, r, tail, tail)   // bottom-left chico (inbound)
            }
            // Only incoming bubbles get elevation; outgoing ones stay flat on their filled colour.
            if (bubble != null && !out) CalmaTheme.elevate(bubble, 1f)
            holder.text.typeface = CalmaTheme.sans(ctx, 400)
            holder.text.setTextColor(if (out) CalmaTheme.primaryFg else CalmaTheme.fg)
            holder.text.setLinkTextColor(if (out) CalmaTheme.accent else CalmaTheme.primary)
            holder.time.setTextColor(if (out) 0xB3FBF8F1.toInt() else CalmaTheme.mutedFg)   // hora: blanco translúcido
        }
        val ts = timeFmt.format(Date(m.timestampMs))
        if (m.direction == ChatStore.ChatMessage.Direction.OUT) {
            val sb = SpannableStringBuilder(ts).append("  ")
            when (m.state) {
                ChatStore.ChatMessage.State.SENDING -> sb.append("…")
                // The span runs from s, the length before the append, to the end, so it covers
                // only the mark; with "13:05  " (7 chars) it covers index 7 onward and narrows the
                // mark to 75% width.
                ChatStore.ChatMessage.State.SENT -> { val s = sb.length; sb.append("✓"); sb.setSpan(ScaleXSpan(0.75f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                ChatStore.ChatMessage.State.DELIVERED -> { val s = sb.length; sb.append("✓✓"); sb.setSpan(ScaleXSpan(0.75f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                // READ uses the same glyphs as DELIVERED and differs only in the extra colour
                // span.
                ChatStore.ChatMessage.State.READ -> { val s = sb.length; sb.append("✓✓"); sb.setSpan(ForegroundColorSpan(0xFFB4F0B4.toInt()), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); sb.setSpan(ScaleXSpan(0.75f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                else -> {}
            }
            holder.time.text = sb
        } else holder.time.text = ts

        // Long-press → acciones del mensaje.
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so no click fires after it.
            activity.showMessageActions(m)
            true
        }

        // Reset visibilities al estado base
        holder.mediaThumb.visibility = View.GONE
        // Holders are recycled, so visibility and listeners left over from an earlier media row
        // must be cleared here; otherwise a text message could show a stale thumbnail or open
        // another message's file.
        holder.mediaPlayHint.visibility = View.GONE
        holder.mediaDoc.visibility = View.GONE
        holder.mediaAudio.visibility = View.GONE
        holder.text.visibility = View.VISIBLE
        holder.text.setOnClickListener(null)
        holder.mediaThumb.setOnClickListener(null)
        holder.mediaDoc.setOnClickListener(null)
        holder.mediaAudio.setOnClickListener(null)
        holder.audioPlayBtn.setOnClickListener(null)

        // Intento 1: ruta compartida.
        val routePayload = SharedRoutePayload.tryParse(m.text)
        if (routePayload != null) {
            // Returning early stops a route payload from also being tested as a listing or as
            // media.
            holder.text.text = renderRouteCard(routePayload)
            return
        }

        // Intento 2: compartir anuncio — se muestra como texto con link.
        if (m.text.startsWith("##CERCA-WALLAPOP##")) {
            // 18 is the length of the marker prefix; malformed JSON gives a null asset, so every
            // field reads empty.
            val asset = runCatching { JSONObject(m.text.substring(18)) }.getOrNull()
            val url = asset?.optString("url").orEmpty()
            // Keeps only the non-blank title, caption and url, one per line; if all three are
            // blank the fallback label is shown instead.
            holder.text.text = listOf(
                asset?.optString("title").orEmpty().ifBlank { null },
                asset?.optString("caption").orEmpty().ifBlank { null },
                url.ifBlank { null },
            ).filterNotNull().joinToString(System.lineSeparator()).ifBlank { "Anuncio compartido" }
            // runCatching absorbs a failed launch, for example when nothing on the device handles
            // the URL.
            if (url.isNotBlank()) holder.text.setOnClickListener { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            return
        }

        // Intento 3: media — foto, video, documento o audio.
        val media = SharedMediaPayload.tryParse(m.text)
        if (media != null) { bindMedia(holder, m, media); return }

        // Intento 4: mensaje de texto normal.
        holder.text.text = m.text
    }

    /**
     * Makes exactly one media container visible for the three handled kinds; any other kind leaves
     * the views as they were reset.
     */
    private fun bindMedia(holder: VH, m: ChatStore.ChatMessage, media: SharedMediaPayload) {
        when (media.kind) {
            SharedMediaPayload.Kind.PHOTO, SharedMediaPayload.Kind.VIDEO -> {
                holder.mediaThumb.visibility = View.VISIBLE
                val cached = activity.mediaCacheFile(media.mediaId)
                // The full cached file is decoded only for photos; videos always fall back to the
                // embedded thumbnail or the gallery icon.
                val bmp = if (cached.exists() && media.kind == SharedMediaPayload.Kind.PHOTO)
                    BitmapFactory.decodeFile(cached.absolutePath)
                else null
                if (bmp != null) holder.mediaThumb.setImageBitmap(bmp)
                else if (media.thumbBase64 != null) {
                    // Invalid base64 gives null, and undecodable bytes make decodeByteArray return
                    // null; both cases end at the gallery icon.
                    val thumbBytes = runCatching { Base64.decode(media.thumbBase64, Base64.DEFAULT) }.getOrNull()
                    val thumb = thumbBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    if (thumb != null) holder.mediaThumb.setImageBitmap(thumb)
                    else holder.mediaThumb.setImageResource(android.R.drawable.ic_menu_gallery)
                } else holder.mediaThumb.setImageResource(android.R.drawable.ic_menu_gallery)

                if (media.kind == SharedMediaPayload.Kind.VIDEO) holder.mediaPlayHint.visibility = View.VISIBLE
                holder.mediaThumb.setOnClickListener { onMediaTap(m) }
                // A blank caption hides the text view, so the raw payload text never appears under
                // the media.
                if (!media.caption.isNullOrBlank()) holder.text.text = media.caption else holder.text.visibility = View.GONE
            }
            SharedMediaPayload.Kind.DOCUMENT -> {
                holder.mediaDoc.visibility = View.VISIBLE
                holder.docName.text = media.fileName ?: "Documento"
                holder.docMeta.text = "${humanSize(media.sizeBytes)}  ·  toca para abrir"
                holder.mediaDoc.setOnClickListener { onMediaTap(m) }
                if (!media.caption.isNullOrBlank()) holder.text.text = media.caption else holder.text.visibility = View.GONE
            }
            SharedMediaPayload.Kind.AUDIO -> {
                holder.mediaAudio.visibility = View.VISIBLE
                // A missing duration is shown as 0:00.
                val dur = media.durationMs ?: 0L
                val s = (dur / 1000).toInt()
                // Example: 125000 ms gives s = 125, shown as "2:05". Only the seconds are padded,
                // so 3725 s reads "62:05".
                val durStr = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
                holder.audioMeta.text = "🎤  $durStr  ·  ${humanSize(media.sizeBytes)}"
                // The container and the play button both hand the message to onMediaTap; this
                // adapter never plays audio itself.
                holder.mediaAudio.setOnClickListener { onMediaTap(m) }
                holder.audioPlayBtn.setOnClickListener { onMediaTap(m) }
                if (!media.caption.isNullOrBlank()) holder.text.text = media.caption else holder.text.visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * 1536 bytes gives "2 KB" because the format rounds 1.5 half-up, and 5242880 gives "5.0 MB".
     * The decimal separator follows the default locale.
     */
    private fun humanSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    }

    /**
     * Builds a plain two-line string, and any mode not listed gets a bullet icon.
     */
    private fun renderRouteCard(p: SharedRoutePayload): String {
        val icon = when (p.mode) {
            "walking" -> "🚶"; "vehicle" -> "🚗"; "cycling" -> "🚴"; "running" -> "🏃"; else -> "•"
        }
        // Under 1000 m the distance is truncated to whole metres (999.9 → "999 m"); otherwise it
        // uses one decimal, so 2400 → "2.4 km".
        val km = if (p.distanceM < 1000) "${p.distanceM.toInt()} m"
                 else "%.1f km".format(p.distanceM / 1000)
        // Moving time is truncated to whole minutes: 59 s becomes 0 and shows "menos de 1 min",
        // and 95 minutes shows "1h 35m".
        val totalMin = (p.movingMs / 60_000).toInt()
        val hh = totalMin / 60; val mm = totalMin % 60
        val dur = when {
            totalMin < 1 -> "menos de 1 min"
            totalMin < 60 -> "$totalMin min"
            else -> "${hh}h ${mm}m"
        }
        // The step count appears only when it is positive.
        val stepsStr = if (p.steps > 0) "  ·  ${p.steps} pasos" else ""
        return "📍 Ruta compartida\n$icon  $km  ·  $dur$stepsStr"
    }

    /**
     * Looks up every child view once per inflated layout, so binding does not search the view tree
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.text)
        val time: TextView = v.findViewById(R.id.time)
        val mediaThumb: ImageView = v.findViewById(R.id.media_thumb)
        val mediaPlayHint: TextView = v.findViewById(R.id.media_play_hint)
        val mediaDoc: LinearLayout = v.findViewById(R.id.media_doc)
        val docName: TextView = v.findViewById(R.id.doc_name)
        val docMeta: TextView = v.findViewById(R.id.doc_meta)
        val mediaAudio: LinearLayout = v.findViewById(R.id.media_audio)
        val audioMeta: TextView = v.findViewById(R.id.audio_meta)
        val audioPlayBtn: ImageView = v.findViewById(R.id.audio_play_btn)
    }
}
