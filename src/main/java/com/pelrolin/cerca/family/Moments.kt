/*
 * Moments are shared photo posts, each encrypted with its own key; this object lists them from a
 * circle's gallery and handles their comments, likes, photos, publishing and deletion. list()
 * turns gallery entries into Moment records, and the key each record carries is what comments(),
 * addComment() and photo() use to decrypt or encrypt. photo() fetches the ciphertext for one
 * picture, keeps that ciphertext in the cache directory, then decrypts it and decodes it.
 * publish() goes the other way: it reads each URI, compresses it into a full and a thumb JPEG,
 * encrypts both with a fresh key, uploads them, and then publishes the inner JSON that list()
 * later reads. Every network call needs api() first, and when there is no usable identity the
 * methods return an empty list, false or null instead of failing.
 */
package com.pelrolin.cerca.family

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moments: momentos de fotos cifradas con una clave por momento.
 * Hasta 10 fotos por momento, en alta y thumb.
 */
object Moments {
    /**
     * Largest side, in pixels, of the full-size upload; jpegFrom uses it both for subsampling and
     * for the final scale.
     */
    private const val FULL_SIDE = 2048
    /**
     * Largest side of the thumbnail upload.
     */
    private const val THUMB_SIDE = 900
    /**
     * publish keeps only the first MAX_PHOTOS URIs and drops the rest without an error.
     */
    const val MAX_PHOTOS = 10

    /**
     * key is the raw per-moment key decoded from the inner payload. sizes follows photo index
     * order. The like and comment fields are var so a caller can update them in place.
     */
    data class Moment(
        val id: String,
        val senderDeviceId: String,
        val senderName: String,
        val mine: Boolean,
        val createdMs: Long,
        val photos: Int,
        val key: ByteArray,
        val caption: String,
        val place: String,
        val lat: Double?,
        val lng: Double?,
        val sizes: List<Pair<Int, Int>>,   // (w,h) por foto, en orden — render de relación de aspecto
        var likes: Int,
        var liked: Boolean,
        var likers: List<String>,          // nombres que dieron like
        var comments: Int,                 // nº de comentarios
    )

    /** Comentario de un momento. */
    data class Comment(val id: Long, val text: String, val createdMs: Long,
                       val senderDeviceId: String, val senderName: String, val mine: Boolean)

    /**
     * Returns null unless an identity exists, is registered and has a non-blank token.
     */
    private fun api(): CercaApi? {
        val id = CercaIdentityStore.identity.value ?: return null
        if (!id.registered || id.token.isBlank()) return null
        return CercaApi(token = id.token)
    }

    // ── Listado ──────────────────────────────────────────────────────────────

    suspend fun list(circleId: String, beforeMs: Long = 0L): Result<List<Moment>> =
        withContext(Dispatchers.IO) {
            // Network or JSON errors turn into Result.failure, while a missing api() yields
            // success with an empty list.
            runCatching {
                val a = api() ?: return@withContext Result.success(emptyList())
                // beforeMs>0 = paginación: pide la siguiente tanda más antigua.
                val data = JSONObject(a.gallery(circleId, beforeMs = beforeMs)
                    .getOrThrow().payloadUtf8).optJSONArray("data") ?: return@runCatching emptyList()
                val out = ArrayList<Moment>()
                for (i in 0 until data.length()) {
                    val d = data.getJSONObject(i)
                    val innerText = d.optString("innerPayload")
                    // An entry is skipped if its inner payload is blank, its app is not "momento"
                    // or it has no key, so other kinds of gallery items never become Moments.
                    if (innerText.isBlank()) continue
                    val inner = JSONObject(innerText)
                    if (inner.optString("app") != "momento") continue
                    val keyB64 = inner.optString("key")
                    if (keyB64.isBlank()) continue
                    val likers = mutableListOf<String>()
                    // Gathers the liker names in server order; if the array is absent the list
                    // stays empty.
                    d.optJSONArray("likers")?.let { for (x in 0 until it.length()) likers += it.getString(x) }
                    // If the server omits the photo count it defaults to 1, and a missing sender
                    // name becomes "Pariente".
                    out += Moment(
                        id = d.optString("momentId"),
                        senderDeviceId = d.optString("senderDeviceId"),
                        senderName = d.optString("senderName", "Pariente"),
                        mine = d.optBoolean("mine"),
                        createdMs = d.optLong("ts"),
                        photos = d.optInt("photos", 1),
                        key = CercaCrypto.fromB64(keyB64),
                        caption = inner.optString("caption"),
                        place = inner.optString("place"),
                        lat = inner.optDouble("lat").takeIf { !it.isNaN() },
                        lng = inner.optDouble("lng").takeIf { !it.isNaN() },
                        sizes = inner.optJSONArray("sizes")?.let { s ->
                            (0 until s.length()).map { j -> val a = s.getJSONArray(j); Pair(a.optInt(0), a.optInt(1)) }
                        } ?: emptyList(),
                        likes = d.optInt("likes"),
                        liked = d.optBoolean("liked"),
                        likers = likers,
                        comments = d.optInt("comments", 0),
                    )
                }
                // Sorts oldest first by timestamp whatever order the server used, so a page
                // fetched with beforeMs also comes out ascending.
                out.sortedBy { it.createdMs }
            }
        }

    /** Lista los comentarios de un momento. El texto se descifra con la clave del momento. */
    suspend fun comments(m: Moment): Result<List<Comment>> = withContext(Dispatchers.IO) {
        // As in list(), without api() this returns an empty list, and other errors become a
        // failure.
        runCatching {
            val a = api() ?: return@withContext Result.success(emptyList())
            val arr = JSONObject(a.listComments(m.id).getOrThrow().payloadUtf8)
                .optJSONArray("data") ?: return@runCatching emptyList()
            val out = ArrayList<Comment>()
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                // A comment that fails to decode or decrypt gives null here instead of aborting
                // the whole list.
                val plain = runCatching { CercaCrypto.decrypt(CercaCrypto.fromB64(d.optString("ct")), m.key) }.getOrNull()
                // Plaintext is read as JSON and its "text" field is used; if it is not JSON the
                // raw string is kept, and an undecryptable comment shows as "".
                val text = plain?.toString(Charsets.UTF_8)?.let { runCatching { JSONObject(it).optString("text") }.getOrDefault(it) } ?: ""
                out += Comment(d.optLong("id"), text, d.optLong("ts"), d.optString("senderDeviceId"),
                    d.optString("senderName", "Pariente"), d.optBoolean("mine"))
            }
            // Comments are returned in ascending timestamp order.
            out.sortedBy { it.createdMs }
        }
    }

    /** Publica un comentario (texto cifrado con la clave del momento). */
    suspend fun addComment(m: Moment, text: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val a = api() ?: return@withContext false
            val id = CercaIdentityStore.identity.value ?: return@withContext false
            // The text is wrapped as {"text": ...} before encryption, which is the shape
            // comments() unwraps.
            val ct = CercaCrypto.encrypt(JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8), m.key)
            // The comment is sent against the moment's sender device, together with this device's
            // display name and its public-key fingerprint.
            val r = a.addComment(m.id, m.senderDeviceId, id.displayName, ct, CercaCrypto.fingerprint(id.publicKey)).getOrThrow()
            // Success depends on the server's "ok" field, which is false when absent.
            JSONObject(r.payloadUtf8).optBoolean("ok")
        }.getOrDefault(false)
    }

    /** Borra un comentario. */
    suspend fun deleteComment(m: Moment, c: Comment): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val a = api() ?: return@withContext false
            val id = CercaIdentityStore.identity.value ?: return@withContext false
            // Returns true whenever the call does not throw; the reply body is not inspected.
            a.deleteComment(m.id, c.id, id.deviceId).getOrThrow()
            true
        }.getOrDefault(false)
    }

    /** on=true da like; on=false lo quita. */
    suspend fun like(m: Moment, on: Boolean): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val a = api() ?: return@withContext false
            val id = CercaIdentityStore.identity.value ?: return@withContext false
            // Like goes to the moment's sender with the same name and fingerprint pair that
            // addComment sends.
            val r = a.likeMoment(m.id, m.senderDeviceId, id.displayName, on, CercaCrypto.fingerprint(id.publicKey)).getOrThrow()
            JSONObject(r.payloadUtf8).optBoolean("ok")
        }.getOrDefault(false)
    }

    // ── Fotos ────────────────────────────────────────────────────────────────

    /** Baja (o lee de caché) una foto. thumb=true ⇒ miniatura. maxSide>0 decodifica
     *  submuestreado. */
    suspend fun photo(ctx: Context, m: Moment, index: Int, thumb: Boolean, maxSide: Int = 0): Bitmap? =
        withContext(Dispatchers.IO) {
            runCatching {
                val dir = File(ctx.cacheDir, "momentfotos").apply { mkdirs() }
                // Cache names encode the variant, moment and index, e.g. thumb of moment "abc",
                // index 2 is t_abc_2.enc. The file holds ciphertext, so a cache hit still needs
                // m.key.
                val cacheFile = File(dir, "${if (thumb) "t" else "f"}_${m.id}_$index.enc")
                val plain: ByteArray = if (cacheFile.exists()) {
                    CercaCrypto.decrypt(cacheFile.readBytes(), m.key)
                } else {
                    val a = api() ?: return@withContext null
                    val blob = a.getMomentPhoto(m.id, index, thumb).getOrThrow().bytes
                    // A failed cache write is ignored and the downloaded blob is still decrypted
                    // and shown.
                    runCatching { cacheFile.writeBytes(blob) }
                    CercaCrypto.decrypt(blob, m.key)
                }
                // Any failure, including decryption, turns into a null bitmap.
                decode(plain, maxSide)
            }.getOrNull()
        }

    /** Decodifica bytes a bitmap; maxSide>0 submuestrea para no cargar a full res si no hace falta. */
    private fun decode(jpeg: ByteArray, maxSide: Int): Bitmap? {
        // A maxSide of zero or less decodes at full resolution.
        if (maxSide <= 0) return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        var s = 1
        // Doubles s while the halved image would still reach maxSide on either side. For 4000x3000
        // and maxSide 900, s goes 1→2→4 and stops because 4000/8=500, giving a 1000x750 bitmap.
        while (bounds.outWidth / (s * 2) >= maxSide || bounds.outHeight / (s * 2) >= maxSide) s *= 2
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** Lee una foto desde una URI → (bytes comprimidos, ancho, alto) para guardar la relación de aspecto. */
    private fun jpegFrom(ctx: Context, uri: Uri, side: Int, quality: Int): Triple<ByteArray, Int, Int>? {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened three times, once each for bounds, pixels and EXIF, because each
        // read consumes it.
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Unreadable or non-image content yields null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var s = 1
        while (bounds.outWidth / (s * 2) >= side || bounds.outHeight / (s * 2) >= side) s *= 2
        val raw = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
        } ?: return null
        // Respeta la orientación EXIF: mandar el bitmap crudo deja las fotos de costado.
        // Rotamos los píxeles para que viajen ya "erguidas".
        val rot = runCatching { cr.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0 }.getOrDefault(0)
        var bmp = if (rot != 0) {
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            // Rotating by 90 or 270 swaps the width and height, so the sizes recorded later
            // reflect the upright image.
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        } else raw
        // Escala para que el lado LARGO no pase de side.
        val k = minOf(1f, side.toFloat() / maxOf(bmp.width, bmp.height))
        if (k < 1f) bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
        val bos = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)
        // The returned width and height are the final dimensions after rotation and scaling, and
        // publish stores them as the aspect ratio.
        return Triple(bos.toByteArray(), bmp.width, bmp.height)
    }

    /** Publica un momento de hasta MAX_PHOTOS fotos (URIs): todas cifradas con la misma clave
     *  del momento, cada una en alta y thumb. Devuelve el id del momento, o null si falla. */
    suspend fun publish(
        ctx: Context,
        circleId: String,
        uris: List<Uri>,
        caption: String,
        place: String,
        lat: Double?,
        lng: Double?,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): String? = withContext(Dispatchers.IO) {
        runCatching {
            val a = api() ?: return@withContext null
            val picked = uris.take(MAX_PHOTOS)
            // An empty selection publishes nothing and returns null.
            if (picked.isEmpty()) return@withContext null
            // A new 32-byte random key per moment; it travels only inside the inner payload.
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val momentId = UUID.randomUUID().toString()
            val sizes = JSONArray()
            picked.forEachIndexed { idx, uri ->
                val (full, w, h) = jpegFrom(ctx, uri, FULL_SIDE, 85) ?: return@withContext null
                val (small, _, _) = jpegFrom(ctx, uri, THUMB_SIDE, 85) ?: return@withContext null
                // The full and thumb versions share the index and the key, and are told apart only
                // by the thumb flag.
                a.uploadPhoto(momentId, idx, CercaCrypto.encrypt(full, key)).getOrThrow()
                a.uploadPhoto(momentId, idx, CercaCrypto.encrypt(small, key), thumb = true).getOrThrow()
                // Sizes are appended in the same index order as the uploads.
                sizes.put(JSONArray().put(w).put(h))
                // Runs on the IO dispatcher after each photo, e.g. with three photos (1,3), (2,3),
                // (3,3).
                progress(idx + 1, picked.size)
            }
            // When lat or lng is null, JSONObject.put removes the key, so list() reads NaN and
            // maps it back to null.
            val inner = JSONObject()
                .put("app", "momento")
                .put("key", CercaCrypto.toB64(key))
                .put("caption", caption)
                .put("place", place)
                .put("lat", lat)
                .put("lng", lng)
                .put("sizes", sizes)
            // The moment is published only after every photo has uploaded, and the count sent here
            // becomes "photos" in list().
            a.publishMoment(circleId, momentId, picked.size, inner.toString()).getOrThrow()
            momentId
        }.getOrNull()
    }

    /** Borra un momento: primero sus comentarios, luego las fotos (alta y thumb) y su caché local. */
    suspend fun delete(ctx: Context, m: Moment): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val a = api() ?: return@withContext false
            // Comment purge errors are swallowed so photo deletion still runs.
            runCatching { a.purgeComments(m.id, m.senderDeviceId) }
            (0 until m.photos).forEach { idx ->
                a.deletePhoto(m.id, idx)
                // The results of deletePhoto are not checked, so reaching the end of the loops is
                // enough to return true.
                a.deletePhoto(m.id, idx, thumb = true)
            }
            // Borra también el ciphertext cacheado en disco.
            val dir = File(ctx.cacheDir, "momentfotos")
            (0 until m.photos).forEach { idx ->
                File(dir, "t_${m.id}_$idx.enc").delete()
                // Uses the same t_/f_ names as photo(), so each cached ciphertext for this moment
                // is removed.
                File(dir, "f_${m.id}_$idx.enc").delete()
            }
            true
        }.getOrDefault(false)
    }
}
