/*
 * Settings screen for one circle, driven by the circle id, name, role and join code passed as
 * Intent extras. onCreate reads these extras, needs a stored identity to build the API client,
 * then wires each section: owner-only rename, invite sharing, the location-sharing switch and
 * one-hour pause, place visibility on the map, and leaving the circle. Rename and leave run as
 * coroutines in lifecycleScope and show the loading view while running. On success they set
 * RESULT_OK, with either the new name or EXTRA_LEFT, and finish, so the caller learns what changed
 * from the result Intent.
 */
package com.pelrolin.cerca.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.InviteLink
import com.pelrolin.cerca.service.PlacesVisibilityStore
import com.pelrolin.cerca.service.ShareLocationStore

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Pantalla de ajustes de un círculo.
 *
 * Secciones:
 * - Rename (solo owner).
 * - Join code: compartir vía Android share-sheet, copiar + ver QR.
 * - Compartir ubicación (activar, pausar una hora, reanudar).
 * - Mostrar lugares conocidos en el mapa.
 * - Leave circle: salir del círculo y devolver EXTRA_LEFT.
 *
 * Params recibidos vía Intent extras:
 * - EXTRA_CIRCLE_ID
 * - EXTRA_CIRCLE_NAME
 * - EXTRA_CIRCLE_ROLE
 * - EXTRA_CIRCLE_JOIN_CODE
 */
class CircleSettingsActivity : AppCompatActivity() {

  /**
   * Extra keys shared with the caller. EXTRA_CIRCLE_NAME is read on launch and also written back
   * in the result after a successful rename.
   */
  companion object {
    const val EXTRA_CIRCLE_ID = "circle_id"
    const val EXTRA_CIRCLE_NAME = "circle_name"
    const val EXTRA_CIRCLE_ROLE = "circle_role"
    const val EXTRA_CIRCLE_JOIN_CODE = "circle_join_code"
    /** Cuando volvemos con este extra=true, significa que el usuario salió del círculo. */
    const val EXTRA_LEFT = "left"
  }

  /**
   * Created in onCreate from the identity token, so it is only set once onCreate has passed both
   * early exits.
   */
  private lateinit var api: CercaApi
  private var circleId: String = ""
  /**
   * Holds the last saved name. Rename compares against it, and renameCircle replaces it only on
   * success.
   */
  private var circleName: String = ""
  private var circleRole: String = "member"
  private var circleJoinCode: String = ""

  private lateinit var loading: View
  private lateinit var inputName: TextInputEditText
  private lateinit var btnSaveName: MaterialButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_circle_settings)

    // finish() does not stop onCreate, so the return is needed to skip all view setup when no
    // circle id was passed.
    circleId = intent.getStringExtra(EXTRA_CIRCLE_ID) ?: run { finish(); return }
    circleName = intent.getStringExtra(EXTRA_CIRCLE_NAME) ?: ""
    circleRole = intent.getStringExtra(EXTRA_CIRCLE_ROLE) ?: "member"
    circleJoinCode = intent.getStringExtra(EXTRA_CIRCLE_JOIN_CODE) ?: ""

    // Without a stored identity there is no token for the API, so the screen closes before any
    // view is wired.
    val identity = CercaIdentityStore.identity.value ?: run { finish(); return }
    api = CercaApi(token = identity.token)

    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    toolbar.title = "Ajustes · $circleName"
    toolbar.setNavigationOnClickListener { finish() }

    loading = findViewById(R.id.loading)
    inputName = findViewById(R.id.input_name)
    btnSaveName = findViewById(R.id.btn_save_name)
    val renameHint = findViewById<TextView>(R.id.rename_hint)

    inputName.setText(circleName)
    val isOwner = circleRole == "owner"
    inputName.isEnabled = isOwner
    // Starts disabled and is re-enabled only by the text watcher, so an unedited field can never
    // be saved.
    btnSaveName.isEnabled = false
    renameHint.text = if (isOwner) "Cambia el nombre visible del círculo para todos los miembros."
                      else "Solo el propietario del círculo puede cambiar el nombre."

    inputName.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(s: Editable?) {
        val v = s?.toString()?.trim() ?: ""
        // The comparison uses the trimmed text. For example, typing "  Casa " when the current
        // name is "Casa" leaves the button disabled.
        btnSaveName.isEnabled = isOwner && v.isNotEmpty() && v != circleName
      }
    })
    btnSaveName.setOnClickListener {
      val newName = inputName.text?.toString()?.trim().orEmpty()
      // The checks are repeated here, so a click cannot send an empty or unchanged name.
      if (newName.isNotEmpty() && newName != circleName) renameCircle(newName)
    }

    // ── Invite section ──
    findViewById<TextView>(R.id.join_code).text = circleJoinCode
    findViewById<MaterialButton>(R.id.btn_share_invite).setOnClickListener {
      shareInvite(circleName, circleJoinCode)
    }
    findViewById<MaterialButton>(R.id.btn_show_qr).setOnClickListener {
      showQrDialog(circleName, circleJoinCode)
    }
    findViewById<MaterialButton>(R.id.btn_copy_code).setOnClickListener {
      val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("code", circleJoinCode))
      toast("Código copiado: $circleJoinCode")
    }

    val shareLocationSwitch = findViewById<SwitchMaterial>(R.id.switch_share_location)
    val shareLocationStatus = findViewById<TextView>(R.id.share_location_status)
    val pauseLocationButton = findViewById<MaterialButton>(R.id.btn_pause_location)
    // The first render happens before the listener is attached, so setting the initial checked
    // state does not write back to ShareLocationStore.
    renderShareSettings(shareLocationSwitch, shareLocationStatus, pauseLocationButton)
    shareLocationSwitch.setOnCheckedChangeListener { _, enabled ->
      ShareLocationStore.setEnabled(this, enabled)
      // The whole section is re-rendered from the store, not from the enabled argument, so the
      // switch, status text and pause button stay consistent with what was saved.
      renderShareSettings(shareLocationSwitch, shareLocationStatus, pauseLocationButton)
    }
    pauseLocationButton.setOnClickListener {
      // The button toggles on stored state: no pause time means pause, and any pause time means
      // resume.
      if (ShareLocationStore.pausedUntil(this) == null) {
        // 60 × 60,000 ms = 3,600,000 ms, which is one hour.
        ShareLocationStore.pauseFor(this, 60 * 60_000L)
        toast("Ubicación pausada durante una hora")
      } else {
        ShareLocationStore.resume(this)
        toast("Ubicación compartida de nuevo")
      }
      renderShareSettings(shareLocationSwitch, shareLocationStatus, pauseLocationButton)
    }

    // ── Mostrar lugares conocidos en el mapa ──
    val showPlacesSwitch = findViewById<SwitchMaterial>(R.id.switch_show_places)
    // Set before the listener is attached, so loading the stored value does not write it back.
    showPlacesSwitch.isChecked = PlacesVisibilityStore.isEnabled(this)
    showPlacesSwitch.setOnCheckedChangeListener { _, enabled ->
      PlacesVisibilityStore.setEnabled(this, enabled)
    }

    // ── Leave ──
    findViewById<MaterialButton>(R.id.btn_leave).setOnClickListener {
      confirmLeave()
    }
  }

  private fun renderShareSettings(
    shareLocationSwitch: SwitchMaterial,
    shareLocationStatus: TextView,
    pauseLocationButton: MaterialButton,
  ) {
    // A pause time takes precedence in the status text over the switch state.
    val pausedUntil = ShareLocationStore.pausedUntil(this)
    shareLocationSwitch.isChecked = ShareLocationStore.isSharingPreferred(this)
    shareLocationStatus.text = when {
      pausedUntil != null ->
        "Pausada hasta ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(pausedUntil))}."
      !shareLocationSwitch.isChecked -> "No compartes tu ubicación."
      else -> "Tu círculo puede ver tu ubicación en el mapa."
    }
    // Stays enabled while paused even when the switch is off, so an active pause can always be
    // resumed.
    pauseLocationButton.isEnabled = shareLocationSwitch.isChecked || pausedUntil != null
    // The label matches the branch the click handler will take.
    pauseLocationButton.text = if (pausedUntil == null) "Pausar durante 1 hora" else "Reanudar ahora"
  }

  private fun renameCircle(newName: String) {
    loading.visibility = View.VISIBLE
    // Disabled while the request runs so a second click cannot send a duplicate rename.
    btnSaveName.isEnabled = false
    // lifecycleScope cancels the request if the activity is destroyed before it completes.
    lifecycleScope.launch {
      api.renameCircle(circleId, newName)
        .onSuccess {
          circleName = newName
          toast("Nombre actualizado")
          // Devuelve el nuevo nombre a quien abrió esta pantalla.
          setResult(RESULT_OK, Intent().putExtra(EXTRA_CIRCLE_NAME, newName))
          // The activity closes after the result is set, so the caller receives the new name.
          finish()
        }
        .onFailure {
          toast("No se pudo renombrar: ${it.message?.take(80)}")
          // The button is re-enabled so the user can retry with the same text.
          btnSaveName.isEnabled = true
        }
      // Runs after either branch, so the loading view is hidden on failure too.
      loading.visibility = View.GONE
    }
  }

  /**
   * Leaving only happens after the user confirms. Cancel just dismisses the dialog.
   */
  private fun confirmLeave() {
    AlertDialog.Builder(this)
      .setTitle("Abandonar $circleName")
      .setMessage("Dejarás de ver a los miembros y ellos dejarán de verte a ti. Podrás volver a unirte con el código.")
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Abandonar") { _, _ -> doLeave() }
      .show()
  }

  private fun doLeave() {
    loading.visibility = View.VISIBLE
    lifecycleScope.launch {
      api.leaveCircle(circleId)
        .onSuccess {
          toast("Has salido del círculo")
          // The caller checks EXTRA_LEFT to tell a departure apart from a rename result.
          setResult(RESULT_OK, Intent().putExtra(EXTRA_LEFT, true))
          finish()
        }
        .onFailure {
          toast("Error: ${it.message?.take(80)}")
          // Loading is hidden only on failure, because success finishes the activity.
          loading.visibility = View.GONE
        }
    }
  }

  // ── Invite (share sheet + QR) ──
  private fun shareInvite(circleName: String, joinCode: String) {
    // Plain-text invite carrying the circle name and the join code. The code is placed on its own
    // indented line.
    val body = buildString {
      append("Únete a mi círculo \"$circleName\" en Cerca.\n\n")
      append("1. Descarga la app: https://app.example/cerca/\n")
      append("2. Ábrela, pulsa el icono Familia, elige tu nombre.\n")
      append("3. Mete este código:\n\n")
      append("     $joinCode\n")
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_SUBJECT, "Invitación a Cerca")
      putExtra(Intent.EXTRA_TEXT, body)
    }
    // A chooser lets the user pick any app that accepts text/plain.
    startActivity(Intent.createChooser(intent, "Invitar por…"))
  }

  /**
   * The QR image encodes the deep link from InviteLink.build, while the dialog text shows the raw
   * join code for manual entry.
   */
  private fun showQrDialog(circleName: String, joinCode: String) {
    // Deep link con el código, el nombre del círculo y el de quien invita.
    val inviterName = CercaIdentityStore.identity.value?.displayName ?: "Yo"
    val deepLink = InviteLink.build(
      joinCode = joinCode,
      circleName = circleName,
      inviterName = inviterName,
    )
    val content = layoutInflater.inflate(R.layout.dialog_qr, null)
    content.findViewById<TextView>(R.id.qr_title).text = circleName
    content.findViewById<TextView>(R.id.qr_code_text).text = joinCode
    val img = content.findViewById<ImageView>(R.id.qr_image)
    // 960 is the bitmap's width and height in pixels.
    img.setImageBitmap(generateQr(deepLink, 960))

    AlertDialog.Builder(this)
      .setView(content)
      .setPositiveButton("Cerrar", null)
      .show()
  }

  private fun generateQr(text: String, size: Int): Bitmap {
    // Margin 1 keeps a one-module quiet zone around the code. Level M is the QR error-correction
    // level used.
    val hints = mapOf(
      EncodeHintType.MARGIN to 1,
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    val matrix = MultiFormatWriter().encode(
      text, BarcodeFormat.QR_CODE, size, size, hints,
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Each pixel is set one at a time. At size 960 that is 921,600 setPixel calls.
    for (y in 0 until size) for (x in 0 until size) {
      // Set matrix cells become opaque black and unset cells become opaque white.
      bmp.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }
    return bmp
  }

  /**
   * Short toast shown on this activity's context.
   */
  private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
