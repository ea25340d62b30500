/*
 * Shows one screen that switches between signing in and creating or completing an account, with a
 * dialog for password recovery. onCreate reads the mandatory flag, connects the mode toggle to
 * renderMode, and pre-fills the fields from CercaIdentityStore. onSubmit checks the input and
 * sends it to doLogin or doRegisterOrComplete, depending on the current mode. Each account request
 * runs through withLoading, which locks the submit button until the coroutine ends. On success the
 * identity store is updated and the activity finishes; on failure a toast shows at most 120
 * characters of the error message.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import kotlinx.coroutines.launch

/**
 * Login / registro / recuperar contraseña en una sola pantalla.
 *
 * Con [EXTRA_MANDATORY] el registro es obligatorio y no se puede salir con "atrás".
 * Al conseguir el token, la identidad local se actualiza vía
 * [CercaIdentityStore.updateFromLogin].
 */
class AuthActivity : AppCompatActivity() {

    private enum class Mode { LOGIN, REGISTER }

    /**
     * Current form mode, changed only by the toggle listener; both renderMode and onSubmit read
     * it.
     */
    private var mode: Mode = Mode.LOGIN
    /**
     * Read once from the launch intent; when true, the toolbar has no navigation, back is blocked
     * and the form opens in REGISTER.
     */
    private var mandatory: Boolean = false

    private lateinit var titleText: TextView
    private lateinit var wrapName: TextInputLayout
    private lateinit var inputName: TextInputEditText
    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var btnSubmit: MaterialButton
    /**
     * Progress indicator, visible only while a withLoading block runs.
     */
    private lateinit var loading: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        mandatory = intent.getBooleanExtra(EXTRA_MANDATORY, false)
        // An identity must exist before the fields are pre-filled below and before login or
        // registration read deviceId and publicKeyBase64.
        CercaIdentityStore.ensureIdentity(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        if (mandatory) {
            // Sin back-arrow si es el registro forzado.
            toolbar.navigationIcon = null
            toolbar.subtitle = "Necesitas cuenta para usar Cerca"
        } else {
            toolbar.setNavigationOnClickListener { finish() }
        }

        titleText = findViewById(R.id.mode_title)
        wrapName = findViewById(R.id.wrap_name)
        inputName = findViewById(R.id.input_name)
        inputEmail = findViewById(R.id.input_email)
        inputPassword = findViewById(R.id.input_password)
        btnSubmit = findViewById(R.id.btn_submit)
        loading = findViewById(R.id.loading)

        val toggle = findViewById<MaterialButtonToggleGroup>(R.id.mode_toggle)
        // Checked before the listener is attached, so this does not call renderMode and mode keeps
        // its LOGIN default.
        toggle.check(R.id.mode_login)
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            mode = if (checkedId == R.id.mode_register) Mode.REGISTER else Mode.LOGIN
            renderMode()
        }

        findViewById<TextView>(R.id.link_forgot).setOnClickListener {
            showForgotDialog()
        }

        btnSubmit.setOnClickListener { onSubmit() }

        // Pre-rellenar campos con la identidad existente si la hay.
        CercaIdentityStore.identity.value?.email?.let { inputEmail.setText(it) }
        // The literal "Yo" is not copied into the name field, so in that case the user must type a
        // name.
        CercaIdentityStore.identity.value?.displayName
            ?.takeIf { it != "Yo" }
            ?.let { inputName.setText(it) }

        // Si ya tenemos sesión pero incompleta (registrado sin email), predispón REGISTER.
        val id = CercaIdentityStore.identity.value
        // True for an identity that is already registered but has no email, e.g. registered=true
        // with email null or "".
        val isPreAuthMigration = id?.registered == true && id.email.isNullOrBlank()
        if (mandatory || isPreAuthMigration) {
            // Runs after the listener is attached, so it switches mode to REGISTER and re-renders
            // through the listener.
            toggle.check(R.id.mode_register)
        }

        // Renders explicitly because staying in LOGIN never fires the listener.
        renderMode()
    }

    /**
     * While mandatory, back only shows a toast and does not close the activity.
     */
    override fun onBackPressed() {
        if (mandatory) {
            // Aún no puede volver a la app.
            Toast.makeText(this, "Completa el registro para poder usar Cerca", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    private fun renderMode() {
        when (mode) {
            Mode.LOGIN -> {
                titleText.text = "Entra en tu cuenta"
                wrapName.visibility = View.GONE
                btnSubmit.text = "Entrar"
            }
            Mode.REGISTER -> {
                // Same test as isPreAuthComplete in doRegisterOrComplete, so the title matches the
                // path that submit will take.
                val isPreAuthComplete = CercaIdentityStore.identity.value?.registered == true &&
                    CercaIdentityStore.identity.value?.email.isNullOrBlank()
                titleText.text = if (isPreAuthComplete) {
                    "Completa tu cuenta (email + contraseña)"
                } else {
                    "Crea tu cuenta nueva"
                }
                wrapName.visibility = View.VISIBLE
                btnSubmit.text = "Continuar"
            }
        }
    }

    private fun onSubmit() {
        val email = inputEmail.text?.toString()?.trim().orEmpty()
        val password = inputPassword.text?.toString().orEmpty()
        val name = inputName.text?.toString()?.trim().orEmpty()

        // Loose format check: "a@b" (length 3) is rejected and "a@bc" passes; nothing else about
        // the address is checked.
        if (!email.contains("@") || email.length < 4) {
            toast("Email no válido")
            return
        }
        if (password.length < 6) {
            toast("Contraseña de al menos 6 caracteres")
            return
        }
        // The name is required only in REGISTER, the only mode where the name field is visible.
        if (mode == Mode.REGISTER && name.isEmpty()) {
            toast("Escribe tu nombre")
            return
        }

        when (mode) {
            Mode.LOGIN -> doLogin(email, password)
            Mode.REGISTER -> doRegisterOrComplete(email, password, name)
        }
    }

    private fun doLogin(email: String, password: String) {
        // Without an identity there is no deviceId or public key to send, so no request is made.
        val id = CercaIdentityStore.identity.value ?: run {
            toast("Error interno: no hay identidad. Reintenta.")
            return
        }
        val api = CercaApi()
        withLoading {
            api.authLogin(
                email = email,
                password = password,
                deviceId = id.deviceId,
                publicKey = id.publicKeyBase64,
            ).onSuccess { resp ->
                val name = resp.displayName ?: id.displayName
                CercaIdentityStore.updateFromLogin(
                    context = this@AuthActivity,
                    token = resp.token,
                    displayName = name,
                    email = email,
                    userUuid = resp.userId,
                    serverDeviceId = resp.serverDeviceId,
                )
                toast("Bienvenido, $name")
                // finish is called inside the coroutine, and the finally block in withLoading
                // still re-enables the button afterwards.
                finish()
            }.onFailure { e ->
                toast("Error: ${e.message?.take(120)}")
            }
        }
    }

    private fun doRegisterOrComplete(email: String, password: String, name: String) {
        val id = CercaIdentityStore.identity.value ?: return
        // A registered account with no email is completed using its existing token instead of
        // creating a new account.
        val isPreAuthComplete = id.registered && id.email.isNullOrBlank()

        if (isPreAuthComplete) {
            // Cuenta existente sin email: completamos el perfil con el token actual.
            val api = CercaApi(token = id.token)
            withLoading {
                // Only the email and password go to the server, and the name is stored locally. A
                // non-null success value is saved as the user UUID.
                api.authCompleteProfile(email, password).onSuccess {
                    CercaIdentityStore.setDisplayName(this@AuthActivity, name)
                    CercaIdentityStore.setEmail(this@AuthActivity, email)
                    if (it != null) {
                        CercaIdentityStore.setUserUuid(this@AuthActivity, it)
                    }
                    toast("Cuenta completada")
                    finish()
                }.onFailure { e ->
                    toast("Error: ${e.message?.take(120)}")
                }
            }
            return
        }

        // Caso general: registrar nueva cuenta.
        // Primero guardamos el nombre localmente.
        CercaIdentityStore.setDisplayName(this, name)
        // Read again after setDisplayName so that deviceId and publicKeyBase64 come from the
        // latest identity snapshot.
        val updated = CercaIdentityStore.identity.value ?: return
        val api = CercaApi()
        withLoading {
            api.authRegister(
                email = email,
                password = password,
                displayName = name,
                deviceId = updated.deviceId,
                publicKey = updated.publicKeyBase64,
            ).onSuccess { resp ->
                CercaIdentityStore.updateFromLogin(
                    context = this@AuthActivity,
                    token = resp.token,
                    displayName = name,
                    email = email,
                    userUuid = resp.userId,
                    serverDeviceId = resp.serverDeviceId,
                )
                toast("Cuenta creada. ¡Bienvenido, $name!")
                finish()
            }.onFailure { e ->
                toast("Error: ${e.message?.take(120)}")
            }
        }
    }

    private fun showForgotDialog() {
        layoutInflater.inflate(android.R.layout.simple_list_item_1, null)
        val emailInput = TextInputEditText(this).apply {
            hint = "Tu email"
            setText(inputEmail.text?.toString().orEmpty())
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(emailInput)
        }
        AlertDialog.Builder(this)
            .setTitle("Recuperar contraseña")
            .setMessage("Te enviaremos un email con un enlace para elegir una nueva contraseña.")
            .setView(container)
            .setPositiveButton("Enviar") { _, _ ->
                val e = emailInput.text?.toString()?.trim().orEmpty()
                // Only checks for "@", which is looser than onSubmit. The request is not wrapped
                // in withLoading, so the form stays enabled while it runs.
                if (!e.contains("@")) {
                    toast("Email no válido")
                    return@setPositiveButton
                }
                val api = CercaApi()
                lifecycleScope.launch {
                    api.authForgotPassword(e).onSuccess {
                        // The same text is shown either way, so the toast does not reveal whether
                        // an account uses that email.
                        toast("Si el email existe, te llegará un correo en breve")
                    }.onFailure { err ->
                        toast("Error: ${err.message?.take(120)}")
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Disables submit and shows the spinner right away, then runs block in lifecycleScope. The
     * finally block restores both on success, failure or cancellation, so a second tap cannot
     * start another request while one is in progress.
     */
    private fun withLoading(block: suspend () -> Unit) {
        btnSubmit.isEnabled = false
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                block()
            } finally {
                btnSubmit.isEnabled = true
                loading.visibility = View.GONE
            }
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Intent boolean key read in onCreate; if it is absent, it is treated as false.
         */
        const val EXTRA_MANDATORY = "extra_mandatory"
    }
}
