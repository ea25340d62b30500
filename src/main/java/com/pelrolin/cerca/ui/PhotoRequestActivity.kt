/*
 * Turns a photo request from the web into an encrypted upload. The companion's notify posts a
 * notification whose tap opens this activity with the request id and label. onCreate clears that
 * notification, fixes the capture file path and launches the camera, asking for permission first
 * if needed. When the camera succeeds, upload runs on the IO dispatcher: it shrinks the JPEG,
 * seals it with the vault key and stores it as a blob, then writes a sealed JSON item
 * `photo:<requestId>` that points at the blob. The activity deletes the capture file and finishes
 * whatever the outcome.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.VaultSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * La web pide una foto (p. ej. la factura de un gasto).
 *
 * La notificación abre esta activity, que va directa a la cámara. Nada ocurre
 * sin el gesto del usuario.
 *
 * Después comprime, cifra con la llave del vault (la foto NO sale nunca en
 * claro: sube como blob cifrado) y emite el marcador `photo:<requestId>` al
 * vault.
 */
class PhotoRequestActivity : AppCompatActivity() {

  /**
   * The request id also feeds the notification id, the capture file name and the vault item id.
   */
  private lateinit var requestId: String
  private lateinit var label: String
  /**
   * Set in onCreate before any launcher can fire; after recreation, onCreate derives the same path
   * from the same extras, so the result callback finds the file.
   */
  private lateinit var photoFile: File

  /**
   * A true result with an empty file still counts as no photo and just finishes.
   */
  private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    if (ok && photoFile.length() > 0) upload() else finish()
  }

  private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) launchCamera() else {
      toast("Sin permiso de cámara no puedo hacer la foto")
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without a request id the activity finishes and returns before the other lateinit fields are
    // set.
    requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: run { finish(); return }
    label = intent.getStringExtra(EXTRA_LABEL) ?: "Factura"

    // Apagar la notificación de esta petición.
    getSystemService(NotificationManager::class.java).cancel(requestId.hashCode())

    val dir = File(filesDir, "chat_media_capture").apply { mkdirs() }
    photoFile = File(dir, "request_$requestId.jpg")

    // On recreation the camera may already be open; its result reaches the new instance through
    // the registered launcher, so it is not launched again.
    if (savedInstanceState != null) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) launchCamera()
    else askCamera.launch(Manifest.permission.CAMERA)
  }

  private fun launchCamera() {
    toast("Haz la foto de: $label")
    // The authority is derived from the package name; the returned URI lets the camera app write
    // into this app's private file.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
    takePicture.launch(uri)
  }

  private fun upload() {
    toast("Enviando la foto a la web…")
    lifecycleScope.launch {
      val result = withContext(Dispatchers.IO) {
        // runCatching turns every failure here, including a missing key or session, into a failed
        // Result shown in a toast.
        runCatching {
          val key = VaultSync.keyOrNull(this@PhotoRequestActivity)
            ?: error("Este móvil no está autorizado")
          val id = CercaIdentityStore.identity.value ?: error("Sin sesión")
          val jpeg = shrink(photoFile)
          val api = CercaApi(token = id.token)

          // The blob goes up first because its returned id must be inside the sealed payload.
          val blobId = api.vaultBlobPut(CercaCrypto.sealBytes(key, jpeg)).getOrThrow()
          val payload = JSONObject()
            .put("request_id", requestId)
            .put("blob_id", blobId)
            .put("mime", "image/jpeg")
            .put("name", "Foto $label.jpg")
            .put("size", jpeg.size)
            .toString().toByteArray(Charsets.UTF_8)
          val sealed = CercaCrypto.sealWithKey(key, payload)
          api.vaultPutItems(listOf(
            CercaApi.VaultItem(
              itemId = "photo:$requestId",
              kind = "photo_result",
              content = sealed,
              deleted = false,
              updatedMs = System.currentTimeMillis(),
            )
          )).getOrThrow()
        }
      }
      // Deleted on success and failure alike, so a failed send cannot be retried from this
      // capture.
      photoFile.delete()
      result.onSuccess {
        toast("✅ Foto enviada: ya aparece en la web")
      }.onFailure {
        toast("No se pudo enviar la foto: ${it.message}")
      }
      finish()
    }
  }

  /** Lado máx. 2000 px, JPEG 85. */
  private fun shrink(f: File): ByteArray {
    // Decodificar primero solo los límites para elegir inSampleSize y no
    // decodificar la foto a tamaño completo.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, bounds)
    var sample = 1
    // Example: a 5000 px side gives 5000/2 ≥ 2000, so sample becomes 2; then 5000/4 < 2000 stops
    // it. The decode is then 2500 px, and the scale step below brings it to 2000. If the bounds
    // cannot be read, the width and height are -1, the sample stays 1, and the decode below
    // returns null.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PX) sample *= 2
    var bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply {
      inSampleSize = sample
    }) ?: error("No se pudo leer la foto")

    // The orientation is read from the file's EXIF because the decoded bitmap is not rotated by
    // it; flip orientations fall to 0.
    val rot = when (ExifInterface(f.path).getAttributeInt(
      ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }
    // Example: a 2500 px side gives scale 0.8; sides at or below 2000 keep scale 1.
    val scale = minOf(1f, MAX_PX.toFloat() / maxOf(bmp.width, bmp.height))
    if (rot != 0f || scale < 1f) {
      // The scale is uniform, so rotating before scaling gives the same final size.
      val m = Matrix().apply { postRotate(rot); postScale(scale, scale) }
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
    return ByteArrayOutputStream().also {
      bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
    }.toByteArray()
  }

  private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

  companion object {
    const val EXTRA_REQUEST_ID = "request_id"
    const val EXTRA_LABEL = "label"
    private const val MAX_PX = 2000
    private const val CHANNEL = "cerca_photo_request"

    /** Notificación que, al pulsarla, abre esta activity directa a la cámara. */
    fun notify(ctx: Context, requestId: String, label: String) {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      // The channel is only created when missing, so its name and importance are fixed on first
      // use.
      if (nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel(CHANNEL, "Fotos pedidas desde la web",
          NotificationManager.IMPORTANCE_HIGH).apply {
          description = "La web te pide hacer una foto (p. ej. una factura)"
        }.also(nm::createNotificationChannel)
      }
      // The request code comes from the request id's hash; ids with the same hash share one
      // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
      val intent = PendingIntent.getActivity(ctx, requestId.hashCode(),
        Intent(ctx, PhotoRequestActivity::class.java)
          .putExtra(EXTRA_REQUEST_ID, requestId)
          .putExtra(EXTRA_LABEL, label)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // The same hash is the id that onCreate cancels when the activity opens.
      nm.notify(requestId.hashCode(),
        NotificationCompat.Builder(ctx, CHANNEL)
          .setSmallIcon(R.drawable.ic_place_default)
          .setContentTitle("📷 La web te pide una foto")
          .setContentText("$label · toca para hacerla")
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setAutoCancel(true)
          .setContentIntent(intent)
          .build())
    }
  }
}
