/*
 * Shows and edits the user's fitness profile along with chat-notification, places-visibility and
 * Health Connect settings. On creation it reads the stored profile on the IO dispatcher and fills
 * the form. The stride length comes from that profile or from a calibration screen and is held in
 * two fields until saving. The sound picker and the vibration spinner both go through
 * applyChatChannel, which rebuilds the notification channel and, for a registered identity, sends
 * the channel id to the backend. Health Connect status is redrawn on create, on resume and after a
 * permission result. Saving writes the profile, caches the goal and closes the screen.
 */
package com.pelrolin.cerca.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.UserProfileEntity
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.ChatSoundStore
import com.pelrolin.cerca.service.DailyStepsCounter
import com.pelrolin.cerca.service.FitCalculator
import com.pelrolin.cerca.service.HealthConnectManager
import com.pelrolin.cerca.service.PlacesVisibilityStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FitProfileActivity : AppCompatActivity() {

    private lateinit var weight: TextInputEditText
    private lateinit var height: TextInputEditText
    private lateinit var birthYear: TextInputEditText
    private lateinit var goal: TextInputEditText
    private lateinit var groupSex: RadioGroup
    private lateinit var stepLengthValue: TextView
    /**
     * A null or non-positive stride here means none is calibrated. The value is copied into the
     * profile unchanged on save, together with the timestamp below.
     */
    private var stepLengthCurrent: Float? = null
    private var stepLengthCalibratedMs: Long? = null

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED; registering later throws.
     */
    private val calibrationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A missing intent or extra becomes 0, which the check below rejects, so an empty result
        // keeps the previous stride.
        val m = result.data?.getFloatExtra("step_length_m", 0f) ?: 0f
        if (m > 0f) {
            stepLengthCurrent = m
            stepLengthCalibratedMs = System.currentTimeMillis()
            // The label is recomputed from the height text and sex selection as they are at this
            // moment.
            refreshStepLengthLabel()
            Toast.makeText(this, "Zancada calibrada: %.2f m".format(m), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fit_profile)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        weight = findViewById(R.id.input_weight)
        height = findViewById(R.id.input_height)
        birthYear = findViewById(R.id.input_birth_year)
        goal = findViewById(R.id.input_goal)
        groupSex = findViewById(R.id.group_sex)
        stepLengthValue = findViewById(R.id.step_length_value)

        val repo = ParkingRepository.get(this)
        // Prefill runs on the main thread once the read returns; when no row exists, a default
        // entity still fills the goal field and clears the stride fields.
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { repo.getUserProfile() }
            p?.let { prefill(it) } ?: run {
                prefill(UserProfileEntity())
            }
            // Runs after prefill so the label uses the loaded height, sex and stride rather than
            // the empty inputs.
            refreshStepLengthLabel()
        }

        findViewById<MaterialButton>(R.id.btn_calibrate).setOnClickListener {
            calibrationLauncher.launch(Intent(this, StepCalibrationActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener { saveAndFinish() }

        // El interruptor muestra "ocultar sitios": se guarda como visibilidad invertida.
        val hidePlaces = findViewById<SwitchMaterial>(R.id.switch_hide_places)
        // The switch shows the opposite of the stored flag; for example, a stored true leaves the
        // switch unchecked.
        hidePlaces.isChecked = !PlacesVisibilityStore.isEnabled(this)
        hidePlaces.setOnCheckedChangeListener { _, hide ->
            PlacesVisibilityStore.setEnabled(this, !hide)
        }

        // Sonido de notificación de mensajes (chat familiar)
        val chatSoundBtn = findViewById<MaterialButton>(R.id.btn_chat_sound)
        val chatSoundStatus = findViewById<TextView>(R.id.chat_sound_status)
        val vibSpinner = findViewById<Spinner>(R.id.chat_vibration)
        val vibOptions = ChatSoundStore.VibrationPattern.values()
        vibSpinner.adapter = android.widget.ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            vibOptions.map { it.label }
        )
        val currentVib = ChatSoundStore.vibration(this)
        // indexOf returns -1 when the stored pattern is not among the values, and that is coerced
        // to position 0.
        vibSpinner.setSelection(vibOptions.indexOf(currentVib).coerceAtLeast(0))
        refreshChatSoundStatus(chatSoundStatus)

        chatSoundBtn.setOnClickListener {
            val current = ChatSoundStore.soundUri(this)
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Sonido de mensajes")
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                // Passing the stored URI lets the picker open with the current sound marked.
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
            }
            chatSoundPickerLauncher.launch(intent)
        }

        // El spinner dispara onItemSelected al montarse: esa primera vez no se
        // vibra de muestra, pero el canal se aplica siempre.
        var vibSpinnerInitialFired = false
        // The flag is a local captured by this listener, so the sample vibration is skipped only
        // for the first callback after each onCreate.
        vibSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                val selected = vibOptions[position]
                val uri = ChatSoundStore.soundUri(this@FitProfileActivity)
                // Tras la selección inicial, vibramos una vez de muestra con el
                // patrón elegido para que el usuario lo sienta.
                if (vibSpinnerInitialFired) previewVibration(selected.pattern)
                vibSpinnerInitialFired = true
                // Runs on every selection, including the automatic first one. Each time the screen
                // opens, the channel is re-applied and, for a registered identity, re-sent to the
                // backend.
                applyChatChannel(uri, selected)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // ── Health Connect ───────────────────────────────────────────────
        findViewById<MaterialButton>(R.id.btn_hc_connect).setOnClickListener {
            // When Health Connect is not available, the click goes to the store listing instead of
            // any Health Connect screen.
            if (!HealthConnectManager.isAvailable(this)) {
                // Health Connect no instalado: se abre su ficha en Play Store, si hay tienda.
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.apps.healthdata"))
                    )
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, "Instala Health Connect desde tu tienda de apps.", Toast.LENGTH_LONG).show()
                }
                return@setOnClickListener
            }
            // A true result only means some screen opened; it says nothing about granted
            // permissions.
            val opened = tryOpenHealthConnect()
            if (!opened) {
                Toast.makeText(
                    this, "No se pudo abrir Health Connect. Ábrelo a mano y busca Cerca.", Toast.LENGTH_LONG
                ).show()
            }
        }
        refreshHealthConnectStatus()
    }

    /**
     * The status is refreshed here as well because the user may have changed permissions in Health
     * Connect and then come back.
     */
    override fun onResume() {
        super.onResume()
        refreshHealthConnectStatus()
    }

    /** Intenta abrir los permisos de Health Connect de esta app, luego sus ajustes y por último la app. */
    private fun tryOpenHealthConnect(): Boolean {
        // The three fallbacks are tried in order: the per-app permissions screen, the general
        // Health Connect settings, then the app's launcher intent. Any exception from
        // startActivity moves on to the next one.
        val perApp = Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
            .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(perApp)
            return true
        } catch (e: Exception) {
            val generic = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(generic)
                return true
            } catch (e1: Exception) {
                // Null when the package is missing or has no launcher activity, and then false is
                // returned.
                val direct = packageManager.getLaunchIntentForPackage("com.google.android.apps.healthdata")
                if (direct != null) {
                    return try {
                        startActivity(direct)
                        true
                    } catch (e2: Exception) {
                        false
                    }
                }
                return false
            }
        }
    }

    private val hcPermissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        refreshHealthConnectStatus()
        // The toast appears only when every permission in ALL_PERMISSIONS was granted, while the
        // status refresh above happens whatever the outcome.
        if (granted.containsAll(HealthConnectManager.ALL_PERMISSIONS)) {
            Toast.makeText(
                this,
                "Health Connect activado — tus rutas aparecerán en Google Fit y otras apps de salud",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun refreshHealthConnectStatus() {
        val statusView = findViewById<TextView>(R.id.hc_status)
        val btn = findViewById<MaterialButton>(R.id.btn_hc_connect)
        // Any availability value not listed leaves the status text and button unchanged.
        when (HealthConnectManager.availability(this)) {
            HealthConnectClient.SDK_UNAVAILABLE -> {
                statusView.text = "No disponible en este móvil (necesita Android 8+)."
                btn.isEnabled = false
                btn.text = "No disponible"
            }
            // The button stays enabled here, unlike in the unavailable case.
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                statusView.text = "Instala Health Connect desde el Play Store."
                btn.text = "Instalar Health Connect"
            }
            // The permission checks are called inside a coroutine, so the labels update after this
            // method has already returned.
            HealthConnectClient.SDK_AVAILABLE -> lifecycleScope.launch {
                val okSteps = HealthConnectManager.canReadSteps(this@FitProfileActivity)
                val okExercise = HealthConnectManager.canWriteExercise(this@FitProfileActivity)
                if (okSteps && okExercise) {
                    statusView.text = "✓ Conectado (lectura de pasos + escritura de rutas)"
                    btn.text = "Volver a solicitar permisos"
                } else {
                    statusView.text = "Disponible — sin permisos"
                    btn.text = "Conectar con Health Connect"
                }
            }
        }
    }

    /** Vibra una vez con el patrón elegido, sin tocar el canal. */
    private fun previewVibration(pattern: LongArray?) {
        // A null or empty pattern produces no vibration at all.
        if (pattern == null || pattern.isEmpty()) return
        // VibratorManager is used on API 31 and above and the plain Vibrator service below that;
        // if either service is missing, the method returns early.
        val vib = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? android.os.Vibrator
        } ?: return
        // A repeat index of -1 plays the waveform once.
        vib.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1))
    }

    private val chatSoundPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // The typed getParcelableExtra overload is used from API 33, and the deprecated untyped
        // one before that.
        val uri: Uri? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        }
        // A null URI is passed through unchanged to the channel update.
        applyChatSound(uri)
    }

    private fun applyChatSound(uri: Uri?) {
        // Mantener el patrón de vibración seleccionado actualmente en el spinner.
        val vibOptions = ChatSoundStore.VibrationPattern.values()
        // The position is -1 when nothing is selected, so getOrNull gives null and the Short
        // pattern is used.
        val selected = findViewById<Spinner>(R.id.chat_vibration).selectedItemPosition
        val vib = vibOptions.getOrNull(selected) ?: ChatSoundStore.VibrationPattern.Short
        applyChatChannel(uri, vib)
    }

    private fun applyChatChannel(uri: Uri?, vib: ChatSoundStore.VibrationPattern) {
        // The channel id returned here is what gets synced below; the status label rereads the
        // stores afterwards.
        val channelId = ChatSoundStore.applyAndCreateChannel(this, uri, vib)
        refreshChatSoundStatus(findViewById(R.id.chat_sound_status))

        // Si el móvil ya tiene identidad registrada en el cloud, sincronizamos
        // el channelId al backend.
        val identity = CercaIdentityStore.identity.value
        // Syncing is skipped unless the identity exists, is registered and has a non-blank token.
        if (identity == null || !identity.registered || identity.token.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // Fire-and-forget on IO: the call's result is not checked, and the screen does not
            // wait for it.
            CercaApi(token = identity.token).updateChatChannelId(channelId)
        }
    }

    private fun refreshChatSoundStatus(label: TextView) {
        val uri = ChatSoundStore.soundUri(this)
        // No stored URI is shown as the system tone; a URI whose ringtone or title cannot be
        // resolved is shown as "Personalizado".
        val soundLabel = if (uri == null) {
            "Tono del sistema"
        } else {
            // Nombre legible del sonido elegido
            RingtoneManager.getRingtone(this, uri)?.getTitle(this)
                ?: "Personalizado"
        }
        val vibLabel = ChatSoundStore.vibration(this).label
        label.text = "🔔 $soundLabel · Vibración: $vibLabel"
    }

    private fun prefill(p: UserProfileEntity) {
        // Whole weights drop the decimal part, so 70.0 is shown as "70" and 70.5 as "70.5".
        p.weightKg?.let { v ->
            weight.setText(if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString())
        }
        p.heightCm?.let { height.setText(it.toString()) }
        p.birthYear?.let { birthYear.setText(it.toString()) }
        // The goal is always written, unlike the nullable fields above, which leave their inputs
        // untouched when null.
        goal.setText(p.dailyStepGoal.toString())
        stepLengthCurrent = p.stepLengthM
        stepLengthCalibratedMs = p.stepLengthCalibratedMs
        // Upper-casing makes "m" match as well; any other value leaves the radio group as it is.
        when (p.sex?.uppercase()) {
            "M" -> findViewById<RadioButton>(R.id.sex_m).isChecked = true
            "F" -> findViewById<RadioButton>(R.id.sex_f).isChecked = true
            "X" -> findViewById<RadioButton>(R.id.sex_x).isChecked = true
        }
    }

    private fun refreshStepLengthLabel() {
        // Blank or non-numeric height text becomes null before it reaches FitCalculator.
        val h = height.text?.toString()?.toIntOrNull()
        val sex = readSex()
        val temp = UserProfileEntity(
            heightCm = h, sex = sex, stepLengthM = stepLengthCurrent
        )
        // The number shown comes from FitCalculator, but the suffix depends only on whether
        // stepLengthCurrent is positive.
        val len = FitCalculator.stepLengthM(temp)
        stepLengthValue.text = if (stepLengthCurrent != null && stepLengthCurrent!! > 0f) {
            "%.2f m (calibrada)".format(len)
        } else {
            "%.2f m (estimada por altura)".format(len)
        }
    }

    /**
     * No checked button (id -1) or an unknown id maps to null, and null is stored as the sex.
     */
    private fun readSex(): String? = when {
        groupSex.checkedRadioButtonId == R.id.sex_m -> "M"
        groupSex.checkedRadioButtonId == R.id.sex_f -> "F"
        groupSex.checkedRadioButtonId == R.id.sex_x -> "X"
        else -> null
    }

    /**
     * The goal falls back to 10000 when blank or non-numeric and is clamped to 1000..100000, so
     * 500 is saved as 1000 and 250000 as 100000. Unparseable weight, height or year are saved as
     * null.
     */
    private fun saveAndFinish() {
        // The profile is always written with id 0 (the row UserProfileDao reads), so each save replaces the same row.
        val p = UserProfileEntity(
            id = 0,
            weightKg = weight.text?.toString()?.toFloatOrNull(),
            heightCm = height.text?.toString()?.toIntOrNull(),
            birthYear = birthYear.text?.toString()?.toIntOrNull(),
            dailyStepGoal = (goal.text?.toString()?.toIntOrNull() ?: 10_000).coerceIn(1_000, 100_000),
            sex = readSex(),
            stepLengthM = stepLengthCurrent,
            stepLengthCalibratedMs = stepLengthCalibratedMs,
        )
        val repo = ParkingRepository.get(this)
        // The goal is cached and the screen closed only after the IO write has returned, so the
        // next screen can read the saved row.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.saveUserProfile(p) }
            DailyStepsCounter.setCachedGoal(this@FitProfileActivity, p.dailyStepGoal)
            Toast.makeText(this@FitProfileActivity, "Perfil guardado", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
