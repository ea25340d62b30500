/*
 * Receives an ACTION_SEND share of text or a video, lists the members of the signed-in user's
 * circles for multiple selection, and sends the content to them as direct messages. onCreate
 * checks the intent and the identity, then loadCirclesAndMembers fills picks, which renderList
 * turns into checkable rows grouped by circle. The picks list and the sending flag are the state
 * shared by rendering, the send button and sending. sendToSelected merges duplicate selections of
 * the same person, then either builds a text payload or hands off to sendVideo, which uploads one
 * encrypted blob and gives each device its own wrapped key. For each recipient the message is
 * stored in ChatStore before it is sent to each device, then marked once any device accepts it,
 * and the activity closes with a summary toast.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.ChatStore
import com.pelrolin.cerca.family.SharedMediaPayload
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Destino de compartir: lista los miembros de los círculos del usuario
 * (selección múltiple) y les envía por DM el texto o el vídeo compartido.
 */
class ShareTargetActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after a non-blank token is confirmed. Every later method reads its
     * token, userUuid or deviceId, so it must be set before loadCirclesAndMembers runs.
     */
    private lateinit var identity: CercaIdentityStore.Identity
    private lateinit var sharedText: String
    /**
     * Non-null only when the intent type starts with video/, and it decides between the text
     * branch and sendVideo at send time.
     */
    private var sharedVideo: Uri? = null
    /**
     * Set when sending starts and never cleared, because both branches end by finishing the
     * activity. It blocks repeat taps and keeps the button disabled.
     */
    private var sending = false

    private lateinit var captionInput: TextInputEditText
    private lateinit var membersList: LinearLayout
    private lateinit var sendBtn: MaterialButton
    private lateinit var loading: ProgressBar

    /**
     * One row of the list. The same person in two circles yields two picks with independent
     * selection, which selectedUnique merges by stableKey.
     */
    private data class MemberPick(
        val circleId: String,
        val circleName: String,
        val user: CercaApi.CircleUser,
        var selected: Boolean = false
    ) {
        /**
         * Computed once, at construction: the user id when present, otherwise the id of the user's
         * first device.
         */
        val stableKey: String = user.userId ?: user.devices.orEmpty().firstOrNull()?.deviceId.orEmpty()
    }

    /**
     * Facts read by videoMeta. A field is null when it could not be read, and all four are null if
     * extraction threw.
     */
    internal data class VideoMeta(val durationMs: Long?, val width: Int?, val height: Int?, val thumbBase64: String?)

    private val picks = ArrayList<MemberPick>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
        // Intent.type para cualquier video/* (mp4, 3gpp, etc).
        val isVideo = intent?.type?.startsWith("video/") == true
        sharedVideo = if (isVideo) intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else null
        /**
         * The intent is rejected unless it is ACTION_SEND and carries non-blank text or a video
         * stream. A video-typed intent with no stream and no text also ends here.
         */
        if (intent?.action != Intent.ACTION_SEND || (text.isNullOrBlank() && sharedVideo == null)) {
            Toast.makeText(this, "No hay nada que compartir", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        /**
         * For a video share without text this is empty, which is harmless because only the text
         * branch reads it.
         */
        sharedText = text.orEmpty()

        val current = CercaIdentityStore.identity.value
        /**
         * Runs before setContentView, so a signed-out user never sees the layout.
         */
        if (current == null || current.token.isBlank()) {
            Toast.makeText(this, "Inicia sesión en Cerca primero", Toast.LENGTH_LONG).show()
            finish(); return
        }
        identity = current

        setContentView(R.layout.activity_share_target)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.share_preview).text =
            if (sharedVideo != null) "🎬 Vídeo" else text

        captionInput = findViewById(R.id.input_caption)
        membersList = findViewById(R.id.members_list)
        sendBtn = findViewById(R.id.btn_send)
        loading = findViewById(R.id.loading)
        sendBtn.setOnClickListener { sendToSelected() }

        loadCirclesAndMembers()
    }

    private fun loadCirclesAndMembers() {
        loading.visibility = View.VISIBLE
        membersList.visibility = View.GONE
        // lifecycleScope runs on the main thread, so the view changes after the network calls need
        // no dispatcher switch.
        lifecycleScope.launch {
            val api = CercaApi(token = identity.token)
            // A failed circle listing becomes an empty list. A failed member fetch just leaves
            // that circle out, with no error shown.
            val circles = api.listCircles().getOrNull().orEmpty()
            // Cleared before refilling so that a reload does not duplicate rows.
            picks.clear()
            for (c in circles) {
                val users = api.circleUsers(c.circleId).getOrNull().orEmpty()
                for (u in users) {
                    // The signed-in user is left out of every circle.
                    if (isMe(u)) continue
                    picks += MemberPick(c.circleId, c.name, u)
                }
            }
            loading.visibility = View.GONE
            membersList.visibility = View.VISIBLE
            renderList()
        }
    }

    private fun isMe(user: CercaApi.CircleUser): Boolean {
        // When the user has an id, only the id is compared. Device ids are checked only for users
        // without one.
        user.userId?.let { return it == identity.userUuid }
        return user.devices.orEmpty().any { it.deviceId == identity.deviceId }
    }

    private fun renderList() {
        membersList.removeAllViews()
        if (picks.isEmpty()) {
            membersList.addView(TextView(this).apply {
                text = "Aún no tienes a nadie en tus círculos"
                textSize = 14f
                setTextColor(0xFF666666.toInt())
                setPadding(dp(16), dp(24), dp(16), dp(24))
                gravity = Gravity.CENTER
            })
            updateSendBtn()
            return
        }
        // groupBy keeps first-seen order, so circles and their members appear in the order the API
        // returned them.
        val byCircle = picks.groupBy { it.circleId to it.circleName }
        for ((circleKey, items) in byCircle) {
            val (_, circleName) = circleKey
            val header = TextView(this).apply {
                text = circleName
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(0xFF444444.toInt())
                setBackgroundColor(0xFFEEEEEE.toInt())
                setPadding(dp(16), dp(6), dp(16), dp(6))
            }
            membersList.addView(header)
            items.forEach { p ->
                val row = LayoutInflater.from(this).inflate(R.layout.item_share_member, membersList, false)
                val cb = row.findViewById<CheckBox>(R.id.cb)
                val label = row.findViewById<TextView>(R.id.label)
                label.text = p.user.displayName
                cb.isChecked = p.selected
                // Toggles the shared MemberPick in place. The list is not rebuilt; only this
                // checkbox and the button text change.
                row.setOnClickListener {
                    p.selected = !p.selected
                    cb.isChecked = p.selected
                    updateSendBtn()
                }
                membersList.addView(row)
            }
        }
        updateSendBtn()
    }

    private fun selectedUnique(): List<MemberPick> =
        picks.filter { it.selected }.distinctBy { it.stableKey }

    private fun updateSendBtn() {
        picks.count { it.selected }
        // n is the number of distinct people, not the number of ticked rows.
        val n = selectedUnique().size
        sendBtn.text = when (n) {
            0 -> "Selecciona a alguien"
            1 -> "Enviar a 1 persona"
            else -> "Enviar a $n personas"
        }
        sendBtn.isEnabled = n > 0 && !sending
    }

    private fun sendToSelected() {
        if (sending) return
        val targets = selectedUnique()
        if (targets.isEmpty()) return
        sending = true
        sendBtn.isEnabled = false
        sendBtn.text = "Enviando…"
        // A blank or whitespace-only caption becomes null, so no empty prefix is added to the
        // payload.
        val caption = captionInput.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }

        lifecycleScope.launch {
            val api = CercaApi(token = identity.token)

            // Rama VÍDEO: meta + mediaId + clave van por dispositivo.
            val videoUri = sharedVideo
            if (videoUri != null) {
                sendVideo(api, videoUri, targets, caption)
                return@launch
            }

            // Example: caption "Mira" and text "hola" give "Mira\n\nhola". Without a caption the
            // text is sent alone.
            val payload = buildPayload(sharedText, caption)

            // One timestamp is shared by every message stored in this batch.
            val ts = System.currentTimeMillis()
            // Mis otros dispositivos también reciben copia de cada mensaje.
            val users1 = api.circleUsers(targets.first().circleId).getOrNull().orEmpty()
            val myUser = users1.firstOrNull { it.userId != null && it.userId == identity.userUuid }
            val myOtherDevices = myUser?.devices.orEmpty().filter { it.deviceId != identity.deviceId }
            var delivered = 0
            for (p in targets) {
                // One message id per recipient: my other devices get a copy for each, under its own id.
                val idBase = UUID.randomUUID().toString()
                // Recipients with neither a user id nor a device are skipped. The next check also
                // skips users who have an id but no devices.
                val peerRoutingId = p.user.userId ?: p.user.devices.orEmpty().firstOrNull()?.deviceId ?: continue
                // La conversación se guarda bajo el primer dispositivo del destinatario.
                val canonicalDevice = p.user.devices.orEmpty().firstOrNull()?.deviceId ?: continue

                // The plain envelope holds version 2, the routing id in "p" and the payload text
                // in "t". It is encrypted separately for each device.
                val envJson = JSONObject().apply {
                    put("v", 2)
                    put("p", peerRoutingId)
                    put("t", payload)
                }
                val plain = envJson.toString().toByteArray(Charsets.UTF_8)
                // Persistir primero; se marca entregado si algún dispositivo lo recibe.
                ChatStore.append(this@ShareTargetActivity, canonicalDevice, ChatStore.ChatMessage(idBase, ChatStore.ChatMessage.Direction.OUT, payload, ts))

                var deliveredAny = false
                // The sender's other devices get a copy for each recipient, so with three
                // recipients each of them receives three copies.
                for (t in p.user.devices.orEmpty() + myOtherDevices) {
                    // A null result from encryption skips only that device, not the whole
                    // recipient.
                    val env = withContext(Dispatchers.Default) { encryptEnvelopeForSelected(t, plain) } ?: continue
                    // The device message id is the base id, ":" and the first 8 characters of the
                    // device id, so every device copy shares the base but stays distinct.
                    val r = api.sendMessage("$idBase:${t.deviceId.take(8)}", p.circleId, t.deviceId, env)
                    if (r.isSuccess) deliveredAny = true
                }
                // A recipient counts as delivered if any device in the combined list accepted the
                // message, including the sender's own other devices. The stored message is then
                // updated by idBase.
                if (deliveredAny) {
                    delivered++
                    ChatStore.update(this@ShareTargetActivity, canonicalDevice, idBase, MarkSentMessage)
                }
            }

            val msg = when (delivered) {
                0 -> "No se pudo enviar"
                1 -> "Compartido con 1 persona"
                else -> "Compartido con $delivered personas"
            }
            Toast.makeText(this@ShareTargetActivity, msg, Toast.LENGTH_LONG).show()
            // The activity closes whatever the outcome.
            finish()
        }
    }

    /**
     * Sube el vídeo cifrado una sola vez y envía a cada dispositivo el payload
     * con su propia clave envuelta. Límite de 20 MB.
     */
    private suspend fun sendVideo(
        api: CercaApi, videoUri: Uri, targets: List<MemberPick>, caption: String?
    ) {
        // A fixed cache path reused by every share. It is passed to readVideoBytes and later to
        // videoMeta.
        val file = File(cacheDir, "share_video.mp4")
        val knownSize = withContext(Dispatchers.IO) {
            // -1 stands for an unknown length, when the descriptor is null or opening it throws.
            // -1 passes the first limit check, so only the bytes actually read are checked.
            runCatching { contentResolver.openAssetFileDescriptor(videoUri, "r")?.use { it.length } }.getOrNull() ?: -1L
        }
        if (knownSize > 20L * 1024 * 1024) {
            Toast.makeText(this, "Vídeo demasiado grande (máx 20 MB). Grábalo a más velocidad.",
                Toast.LENGTH_LONG).show()
            finish(); return
        }
        val vbytes = withContext(Dispatchers.IO) { readVideoBytes(videoUri, file) }
        // 20 * 1024 * 1024 = 20,971,520 bytes. When the size is not known beforehand, the whole
        // file is read before the size is checked.
        if (vbytes == null || vbytes.size > 20 * 1024 * 1024) {
            Toast.makeText(this, if (vbytes == null) "No se pudo leer el vídeo"
                else "Vídeo demasiado grande (máx 20 MB). Grábalo a más velocidad.",
                Toast.LENGTH_LONG).show()
            finish(); return
        }

        // Failing to read metadata does not stop the send; it only leaves the fields null.
        val meta = withContext(Dispatchers.IO) { videoMeta(file) }

        // Una sola clave de contenido, envuelta para cada dispositivo destino.
        val circleId = targets.first().circleId
        val users = api.circleUsers(circleId).getOrNull().orEmpty()
        val myUser = users.firstOrNull { it.userId != null && it.userId == identity.userUuid }
        val myOther = myUser?.devices.orEmpty().filter { it.deviceId != identity.deviceId }
        // Devices of all targets plus the sender's other devices, with repeated device ids
        // removed, so the content key is wrapped once per device.
        val allDevs = (targets.flatMap { it.user.devices.orEmpty() } + myOther).distinctBy { it.deviceId }

        val blob = withContext(Dispatchers.Default) {
            encryptVideoBlob(allDevs, vbytes)
        }
        val up = blob?.let { api.uploadMedia(it.ciphertext, "video/mp4") }
        val mediaId = up?.getOrNull()
        // If encryption or upload fails, nothing is stored or sent.
        if (blob == null || mediaId == null) {
            Toast.makeText(this, "No se pudo subir el vídeo", Toast.LENGTH_LONG).show()
            finish(); return
        }

        // Guarda en caché local el vídeo en claro ya subido.
        withContext(Dispatchers.IO) { saveChatMedia(mediaId, vbytes) }

        // Serializes the payload for one device; payloads differ only in that device's wrapped
        // key. getValue throws for an unknown id, and every id passed here comes from the targets'
        // devices or myOther, the same sources that built allDevs.
        fun payloadFor(deviceId: String) = SharedMediaPayload(
            SharedMediaPayload.Kind.VIDEO, mediaId, blob.keyEnvelopes.getValue(deviceId), "video/mp4", vbytes.size.toLong(),
            "trayecto.mp4", meta.durationMs, meta.width, meta.height, meta.thumbBase64, caption
        ).serialize()

        var delivered = 0
        for (p in targets) {
            val idBase = UUID.randomUUID().toString()
            val peerRoutingId = p.user.userId ?: p.user.devices.orEmpty().firstOrNull()?.deviceId ?: continue
            // The stored copy carries the payload wrapped for the recipient's first device.
            val canonicalDevice = p.user.devices.orEmpty().firstOrNull()?.deviceId ?: continue
            // Persistir primero, con el payload del primer dispositivo.
            ChatStore.append(this@ShareTargetActivity, canonicalDevice, ChatStore.ChatMessage(
                idBase, ChatStore.ChatMessage.Direction.OUT,
                payloadFor(canonicalDevice),
                System.currentTimeMillis()))

            var deliveredAny = false
            for (t in (p.user.devices.orEmpty() + myOther)) {
                val childEnv = JSONObject().apply { put("v", 2); put("p", peerRoutingId); put("t", payloadFor(t.deviceId)) }
                val plain = childEnv.toString().toByteArray(Charsets.UTF_8)
                val env = withContext(Dispatchers.Default) { encryptEnvelopeForVideo(t, plain) } ?: continue
                val r = api.sendMessage("$idBase:${t.deviceId.take(8)}", p.circleId, t.deviceId, env)
                if (r.isSuccess) deliveredAny = true
            }
            // Same delivery rule as the text branch: one accepted device is enough.
            if (deliveredAny) {
                delivered++
                ChatStore.update(this@ShareTargetActivity, canonicalDevice, idBase, MarkVideoSent)
            }
        }
        Toast.makeText(this, when (delivered) { 0 -> "No se pudo enviar"; 1 -> "Vídeo enviado a 1 persona"
            else -> "Vídeo enviado a $delivered personas" }, Toast.LENGTH_LONG).show()
        finish()
    }

    // Duración, dimensiones y miniatura JPEG en Base64.
    internal fun videoMeta(file: File): VideoMeta {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            // Takes the sync frame closest to time 0. It can be null, and then the thumbnail is
            // null.
            val frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            val thumb = frame?.let { f ->
                val s = minOf(1f, 160f / maxOf(f.width, f.height))
                val scaled = Bitmap.createScaledBitmap(
                    f, (f.width * s).toInt().coerceAtLeast(1), (f.height * s).toInt().coerceAtLeast(1), true)
                val bo = ByteArrayOutputStream()
                // JPEG at quality 60; NO_WRAP yields a single-line Base64 string.
                scaled.compress(Bitmap.CompressFormat.JPEG, 60, bo)
                Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP)
            }
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            VideoMeta(dur, w, h, thumb)
        } catch (e: Exception) { VideoMeta(null, null, null, null) }
        finally { mmr.release() }
    }

    private suspend fun buildPayload(main: String, caption: String?): String =
        if (caption.isNullOrBlank()) main else "$caption\n\n$main"

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(16) is 44.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
