/*
 * Onboards the device into location-sharing circles and lists the circles it belongs to. The
 * screen shows one of three panels: setup (register a display name), no circle (create or join
 * one), or in circle (list of circles). refreshState picks the panel from the stored identity, and
 * fetchCirclesAndShow re-reads the circle list from the backend after every create, join or return
 * to the screen. Invite codes can arrive from typed input, a scanned QR or an incoming deep link,
 * and all of them end in joinCircle. Network calls run through withLoading, which shows the
 * spinner only while its coroutine block runs.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.InviteLink
import com.pelrolin.cerca.service.ShareLocationStore
import kotlinx.coroutines.launch

/**
 * Circle onboarding + membership.
 *
 * Flow:
 *   1. Device registers with backend (display name).
 *   2. User can: create a circle (get join code), or join with a code.
 *   3. When in circle(s), shows the list of circles.
 */
class FamilyActivity : AppCompatActivity() {

    private lateinit var stateSetup: View
    private lateinit var stateNoCircle: View
    private lateinit var stateInCircle: View
    private lateinit var loading: View
    private lateinit var greeting: TextView
    private lateinit var circlesContainer: LinearLayout

    private lateinit var inputSetupCode: TextInputEditText
    private lateinit var inputJoinCode: TextInputEditText

    /**
     * Holds the client built with the registration token; it stays null until registration
     * succeeds, and createCircle, joinCircle and fetchCirclesAndShow do nothing while it is null.
     */
    var api: CercaApi? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. A cancelled scan gives null contents and is ignored silently; a
     * scan whose text InviteLink does not accept shows a toast instead.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val code = InviteLink.extractCode(result?.contents)
        if (code == null) {
            if (result?.contents != null) toast("QR no reconocido")
            return@registerForActivityResult
        }
        // Copies the code into whichever code field is currently visible; it only joins right away
        // when the device is already registered, so during setup the code waits for the register
        // button.
        if (stateSetup.visibility == View.VISIBLE) inputSetupCode.setText(code)
        if (stateNoCircle.visibility == View.VISIBLE) inputJoinCode.setText(code)
        if (CercaIdentityStore.identity.value?.registered == true) {
            joinCircle(code)
        }
    }

    enum class State { SETUP, NO_CIRCLE, IN_CIRCLE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        stateSetup = findViewById(R.id.state_setup)
        stateNoCircle = findViewById(R.id.state_no_circle)
        stateInCircle = findViewById(R.id.state_in_circle)
        loading = findViewById(R.id.loading)
        greeting = findViewById(R.id.greeting)
        circlesContainer = findViewById(R.id.circles_container)

        // STATE_SETUP
        val inputName = findViewById<TextInputEditText>(R.id.input_display_name)
        inputSetupCode = findViewById(R.id.input_setup_join_code)
        findViewById<MaterialButton>(R.id.btn_setup_scan_qr).setOnClickListener { launchScanner() }
        findViewById<MaterialButton>(R.id.btn_register).setOnClickListener {
            val name = inputName.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) { toast("Escribe un nombre"); return@setOnClickListener }
            val code = inputSetupCode.text?.toString()?.trim()?.uppercase().orEmpty()
            // The code is optional at setup: an empty field passes as null, while any other length
            // is rejected, so " ab12cd" becomes "AB12CD" and is accepted but "AB1" shows a toast.
            if (code.isNotEmpty() && code.length != 6) { toast("El código son 6 caracteres exactos"); return@setOnClickListener }
            registerIdentity(name, code.takeIf { it.length == 6 })
        }

        // STATE_NO_CIRCLE
        val inputCircleName = findViewById<TextInputEditText>(R.id.input_new_circle_name)
        findViewById<MaterialButton>(R.id.btn_create_circle).setOnClickListener {
            val cname = inputCircleName.text?.toString()?.trim().orEmpty()
            if (cname.isEmpty()) { toast("Nombra el círculo"); return@setOnClickListener }
            createCircle(cname)
        }
        inputJoinCode = findViewById(R.id.input_join_code)
        findViewById<MaterialButton>(R.id.btn_join_circle).setOnClickListener {
            val c = inputJoinCode.text?.toString()?.trim()?.uppercase().orEmpty()
            if (c.length != 6) { toast("El código son 6 caracteres"); return@setOnClickListener }
            joinCircle(c)
        }
        findViewById<MaterialButton>(R.id.btn_nocircle_scan_qr).setOnClickListener { launchScanner() }

        // STATE_IN_CIRCLE
        findViewById<MaterialButton>(R.id.btn_add_more).setOnClickListener {
            // Show no-circle state to create/join another.
            showState(State.NO_CIRCLE)
        }
        findViewById<MaterialButton>(R.id.btn_join_with_code).setOnClickListener {
            showJoinCodeDialog()
        }
        findViewById<MaterialButton>(R.id.btn_scan_more_qr).setOnClickListener { launchScanner() }

        // Picks the initial panel before any deep link is handled, so a registered user's api is
        // already built when the invite dialog can trigger joinCircle.
        refreshState()

        // Deep link from an invite QR.
        if (savedInstanceState == null) handleIncomingIntent()
    }

    /**
     * Exactly one of the three panels is visible after each call; the loading indicator is
     * controlled separately by withLoading.
     */
    fun showState(s: State) {
        stateSetup.visibility = if (s == State.SETUP) View.VISIBLE else View.GONE
        stateNoCircle.visibility = if (s == State.NO_CIRCLE) View.VISIBLE else View.GONE
        stateInCircle.visibility = if (s == State.IN_CIRCLE) View.VISIBLE else View.GONE
    }

    fun refreshState() {
        val id = CercaIdentityStore.identity.value
        if (id == null || !id.registered) {
            showState(State.SETUP); return
        }
        greeting.text = "Hola, ${id.displayName}"
        // A fresh client is built from the stored token each time, replacing any earlier one.
        api = CercaApi(token = id.token)
        fetchCirclesAndShow()
    }

    fun fetchCirclesAndShow() {
        val currentApi = api ?: return
        withLoading {
            // An empty list shows the create/join panel; on failure the toast is shown and the
            // current panel is left as it is.
            currentApi.listCircles().onSuccess { circles ->
                if (circles.isEmpty()) {
                    showState(State.NO_CIRCLE)
                } else {
                    migrateShareOnFirstLaunchIfInCircle()
                    renderCircles(circles)
                    showState(State.IN_CIRCLE)
                }
            }.onFailure { toast(err(it)) }
        }
    }

    /** Users already in a circle get sharing turned on by default (once). */
    private fun migrateShareOnFirstLaunchIfInCircle() {
        // The flag is written before checking the sharing setting, so the migration runs at most
        // once even when sharing was already on and no toast is shown.
        val prefs = getSharedPreferences("cerca_settings", MODE_PRIVATE)
        if (prefs.getBoolean("share_migration_v08_done", false)) return
        prefs.edit().putBoolean("share_migration_v08_done", true).apply()
        if (ShareLocationStore.isEnabled(this)) return
        ShareLocationStore.setEnabled(this, true)
        Toast.makeText(
            this,
            "Ahora compartes tu ubicación con tu círculo. Puedes cambiarlo en Ajustes del círculo.",
            Toast.LENGTH_LONG
        ).show()
    }

    fun renderCircles(circles: List<CercaApi.CircleSummary>) {
        // Clears old rows first because this runs on every fetch, including each onResume, and
        // rows would otherwise pile up.
        circlesContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (c in circles) {
            // Inflated with attachToRoot false so the row gets the container's layout params but
            // is added only by addView below.
            val row = inflater.inflate(R.layout.item_circle, circlesContainer, false)
            row.findViewById<TextView>(R.id.circle_name).text = c.name
            row.findViewById<TextView>(R.id.role_badge).text =
                if (c.role == "owner") "Propietario" else "Miembro"
            row.findViewById<TextView>(R.id.member_count).text =
                "${c.memberCount} ${if (c.memberCount == 1) "miembro" else "miembros"} · toca para abrir"
            row.setOnClickListener {
                val i = Intent(this, MembersActivity::class.java)
                // MembersActivity receives the circle through these four extras, and their keys
                // must match what it reads.
                i.putExtra("circle_id", c.circleId)
                i.putExtra("circle_name", c.name)
                i.putExtra("circle_role", c.role)
                i.putExtra("circle_join_code", c.joinCode)
                startActivity(i)
            }
            circlesContainer.addView(row)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh list when coming back (e.g. from MembersActivity).
        if (CercaIdentityStore.identity.value?.registered == true) fetchCirclesAndShow()
    }

    private fun registerIdentity(displayName: String, joinAfter: String? = null) {
        val id = CercaIdentityStore.identity.value ?: return
        // The name is saved first and the identity is read again, so the registration request
        // sends the new display name.
        CercaIdentityStore.setDisplayName(this, displayName)
        val fresh = CercaIdentityStore.identity.value ?: return
        // Registration uses a client without a token, since the token only comes back from this
        // call.
        val temp = CercaApi()
        withLoading {
            val result = temp.registerDevice(fresh.deviceId, fresh.displayName, fresh.publicKeyBase64)
            result.onFailure { toast(err(it)) }
            val token = result.getOrNull() ?: return@withLoading
            // The token is persisted before any further request so later screens and restarts see
            // the device as registered.
            CercaIdentityStore.markRegistered(this@FamilyActivity, token)
            api = CercaApi(token = token)
            if (joinAfter != null) {
                // User pre-typed a join code before registering, follow through.
                val join = api!!.joinCircle(joinAfter)
                join.onSuccess {
                    enableLocationSharingOnJoin()
                    toast("Bienvenido a ${it.name}")
                    refreshState()
                }.onFailure { toast("Registrado, pero código inválido: ${it.message?.take(80)}"); refreshState() }
            } else {
                toast("Registrado como ${fresh.displayName}")
                refreshState()
            }
        }
    }

    private fun createCircle(name: String) {
        val currentApi = api ?: return
        withLoading {
            // The result is destructured as a pair; only its second element, the join code, is
            // shown to the user.
            currentApi.createCircle(name).onSuccess { (_, code) ->
                enableLocationSharingOnJoin()
                toast("Círculo creado. Código: $code")
                fetchCirclesAndShow()
            }.onFailure { toast(err(it)) }
        }
    }

    private fun joinCircle(joinCode: String) {
        val currentApi = api ?: return
        withLoading {
            currentApi.joinCircle(joinCode).onSuccess { c ->
                enableLocationSharingOnJoin()
                toast("Unido a ${c.name}")
                fetchCirclesAndShow()
            }.onFailure { toast(err(it)) }
        }
    }

    private fun showJoinCodeDialog() {
        val input = TextInputEditText(this).apply {
            hint = "Código de 6 caracteres"
            // AllCaps and LengthFilter cap typing at six upper-case characters, but fewer can
            // still be entered, hence the length check on submit.
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(6)
            )
            setSingleLine()
        }
        val container = FrameLayout(this).apply {
            // Converts 16dp to pixels: at density 2.0 the sides get 32px and the top 16px.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("Unirme con código")
            .setMessage("Introduce el código de invitación que te han pasado.")
            .setView(container)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Unirme") { _, _ ->
                val c = input.text?.toString()?.trim()?.uppercase().orEmpty()
                if (c.length != 6) { toast("El código son 6 caracteres"); return@setPositiveButton }
                joinCircle(c)
            }
            .show()
    }

    /** Joining a circle turns location sharing on and tells the user. */
    fun enableLocationSharingOnJoin() {
        // A no-op when sharing is already on, so the toast appears only when this call actually
        // turns sharing on.
        if (ShareLocationStore.isEnabled(this)) return
        ShareLocationStore.setEnabled(this, true)
        Toast.makeText(
            this,
            "Compartes tu ubicación con el círculo. Puedes pausarla o desactivarla en Ajustes del círculo.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The coroutine lives in lifecycleScope and is cancelled when the activity is destroyed; the
     * finally block hides the spinner on success, exception or cancellation alike.
     */
    private fun withLoading(block: suspend () -> Unit) {
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try { block() } finally { loading.visibility = View.GONE }
        }
    }

    fun toast(msg: String) = android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
    /**
     * Uses the throwable's message or the generic string resource, truncated to 120 characters
     * after the prefix.
     */
    fun err(t: Throwable): String = "Error: ${(t.message ?: getString(R.string.family_error_generic)).take(120)}"

    /** Opens the ZXing QR scanner. */
    private fun launchScanner() {
        // Limits the scanner to QR codes with no beep and free rotation; the result comes back
        // through qrScanLauncher.
        val opts = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Enfoca el QR de invitación de Cerca")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        qrScanLauncher.launch(opts)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so handleIncomingIntent, which reads the intent property,
        // sees the new link instead of the one that started the activity.
        setIntent(intent)
        handleIncomingIntent()
    }

    private fun handleIncomingIntent() {
        val data = intent?.data ?: return
        val code = InviteLink.extractCode(data.toString()) ?: return
        val id = CercaIdentityStore.identity.value
        // A registered user must confirm before joining, since joining turns on location sharing;
        // otherwise the code only pre-fills the setup field.
        if (id?.registered == true) {
            AlertDialog.Builder(this)
                .setTitle("Unirme con código")
                .setMessage("¿Quieres unirte al círculo con el código $code? Compartirás tu ubicación con sus miembros.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Unirme") { _, _ -> joinCircle(code) }
                .show()
        } else {
            // Guards the lateinit field in case this runs before onCreate has assigned it.
            if (::inputSetupCode.isInitialized) inputSetupCode.setText(code)
            toast("Código detectado: $code — completa tu nombre y pulsa Continuar")
        }
    }
}
