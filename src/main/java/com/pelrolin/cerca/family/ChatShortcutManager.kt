package com.pelrolin.cerca.family

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Icon

import com.pelrolin.cerca.ui.ChatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Mantiene hasta [MAX] "App Shortcuts" dinámicos (long-press sobre el icono
 * de Cerca en el launcher) con los chats más recientes. Cada shortcut abre
 * directamente la conversación con su peer.
 *
 * Es best-effort: si [ShortcutManager] falla al publicarlos, el error se ignora.
 */
object ChatShortcutManager {

    private const val MAX = 4
    private val bgScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Refresca los shortcuts en background. Idempotente, fácil de llamar
     * desde cualquier lifecycle hook.
     */
    fun refreshAsync(context: Context) {
        bgScope.launch {
            // Uses applicationContext so the coroutine does not hold a reference to the caller.
            // Any failure is discarded.
            runCatching { refresh(context.applicationContext) }
        }
    }

    /** Borra todos los dynamic shortcuts. */
    fun clear(context: Context) {
        val sm = context.getSystemService(ShortcutManager::class.java) ?: return
        sm.removeAllDynamicShortcuts()
    }

    private suspend fun refresh(context: Context) {
        val id = CercaIdentityStore.identity.value ?: return
        if (!id.hasCredentials || id.token.isBlank()) return
        val api = CercaApi(token = id.token)

        // Junta peers de todos los círculos. Un peer = un deviceId distinto
        // del mío, con su pubkey + nombre + círculo del que viene.
        val circles = api.listCircles().getOrNull() ?: return
        if (circles.isEmpty()) {
            clear(context)
            return
        }

        data class PeerRef(
            val name: String,
            val deviceId: String,
            val pubkey: String,
            val circleId: String,
            val lastSeenMs: Long,
            val avatarUrl: String?,
        )

        val peers = LinkedHashMap<String, PeerRef>() // dedupe por deviceId
        for (c in circles) {
            val users = api.circleUsers(c.circleId).getOrNull() ?: continue
            for (u in users) {
                // A user with a userId is mine only when it matches my userUuid. A user without
                // one counts as mine if any of its devices is my own deviceId.
                val isMyUser = (u.userId != null && u.userId == id.userUuid) ||
                    (u.userId == null && u.devices.any { it.deviceId == id.deviceId })
                if (isMyUser) continue
                // Only the first device of each user becomes a shortcut. Users with no devices are
                // skipped.
                val device = u.devices.firstOrNull() ?: continue
                // A peer that appears in several circles keeps the circle where it was first seen,
                // following the order of listCircles.
                if (device.deviceId in peers) continue
                peers[device.deviceId] = PeerRef(
                    name = u.displayName,
                    deviceId = device.deviceId,
                    pubkey = device.pubkey,
                    circleId = c.circleId,
                    lastSeenMs = u.lastSeenMs,
                    avatarUrl = u.avatarUrl,
                )
            }
        }

        val top = peers.values.sortedByDescending { it.lastSeenMs }.take(MAX)
        val infos = top.map { peer ->
            val intent = Intent(context, ChatActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("circle_id", peer.circleId)
                putExtra("peer_device_id", peer.deviceId)
                putExtra("peer_name", peer.name)
                putExtra("peer_pubkey", peer.pubkey)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Icono: foto del peer si tenemos URL (recortada a círculo), sino
            // iniciales dibujadas a mano.
            val avatarBmp = peer.avatarUrl?.let { AvatarLoader.load(it) }
            val icon = if (avatarBmp != null) {
                Icon.createWithBitmap(circleCrop(avatarBmp))
            } else {
                Icon.createWithBitmap(initialsBitmap(peer.name, peer.deviceId))
            }
            // The id depends only on deviceId, so refreshing the same peer updates its shortcut
            // instead of duplicating it.
            ShortcutInfo.Builder(context, "chat_${peer.deviceId}")
                .setShortLabel(peer.name.ifBlank { peer.deviceId }.take(10))    // shortcut labels están limitados
                .setLongLabel("Chatear con ${peer.name}")
                .setIcon(icon)
                .setIntent(intent)
                .build()
        }

        val sm = context.getSystemService(ShortcutManager::class.java) ?: return
        try {
            // This replaces the whole dynamic set, so peers that dropped out of the top lose their
            // shortcut.
            sm.dynamicShortcuts = infos
        } catch (_: Exception) {
            // Los errores de ShortcutManager se ignoran; no rompemos el caller.
        }
    }

    /** Recorta un bitmap a círculo (centrado, lado = el menor de ancho/alto). */
    private fun circleCrop(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Path().apply {
            addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CCW)
        }
        canvas.clipPath(rect)
        // Centres the square crop. For 300x200, size = 200 and the offsets are 50 and 0.
        val srcOffsetX = (src.width - size) / 2
        val srcOffsetY = (src.height - size) / 2
        val srcRect = Rect(srcOffsetX, srcOffsetY, srcOffsetX + size, srcOffsetY + size)
        val dstRect = Rect(0, 0, size, size)
        canvas.drawBitmap(src, srcRect, dstRect, paint)
        return out
    }

    /** Bitmap con iniciales blancas sobre color hash del seed. */
    private fun initialsBitmap(name: String, seed: String): Bitmap {
        val size = 256
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = colorForSeed(seed)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)

        // A blank name gets "·" as its initial.
        val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "·"
        val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val tx = size / 2f
        // Baseline that centres the glyph vertically, since ascent is negative and descent
        // positive. If ascent is -116 and descent 30, ty = 128 + 43 = 171.
        val ty = size / 2f - (txtPaint.descent() + txtPaint.ascent()) / 2f
        canvas.drawText(initial, tx, ty, txtPaint)
        return bmp
    }

    private fun colorForSeed(s: String): Int {
        val palette = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFF4511E.toInt(),
            0xFF8E24AA.toInt(), 0xFF00897B.toInt(), 0xFF6D4C41.toInt(),
        )
        val h = s.hashCode()
        // hashCode can be negative, and floorMod keeps the index in 0..5 where % could give -3.
        // The same deviceId always gets the same colour.
        val idx = (Math.floorMod(h, palette.size))
        return palette[idx]
    }
}
