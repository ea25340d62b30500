package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.EditText
import com.google.android.material.button.MaterialButtonToggleGroup
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.stubs.CercaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyScreensTest {
    private lateinit var server: CercaServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    /** Runs the main looper until [done] holds (the network calls finish on IO). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun AuthActivity.submit(email: String, password: String, name: String? = null) {
        name?.let { findViewById<EditText>(R.id.input_name).setText(it) }
        findViewById<EditText>(R.id.input_email).setText(email)
        findViewById<EditText>(R.id.input_password).setText(password)
        findViewById<android.view.View>(R.id.btn_submit).performClick()
    }

    @Test fun signUpThenLogInOnAnotherInstallAndAWrongPasswordIsRefused() {
        CercaIdentityStore.reset(ctx)
        val signUp = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        signUp.findViewById<MaterialButtonToggleGroup>(R.id.mode_toggle).check(R.id.mode_register)
        signUp.submit("ana@example.org", "secreto1", "Ana")
        waitFor { signUp.isFinishing }
        val ana = CercaIdentityStore.identity.value!!
        assertTrue(ana.registered)
        assertEquals("ana@example.org", ana.email)
        assertNotNull(ana.userUuid)

        CercaIdentityStore.reset(ctx)
        val login = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        login.submit("ana@example.org", "otra-cosa")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        assertEquals("Error: Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        assertFalse(CercaIdentityStore.identity.value!!.registered)

        login.submit("ana@example.org", "secreto1")
        waitFor { login.isFinishing }
        assertEquals("Ana", CercaIdentityStore.identity.value!!.displayName)
        assertEquals(ana.userUuid, CercaIdentityStore.identity.value!!.userUuid)
    }

    /** A fresh install registered as a device; it stays the store's current identity. */
    private fun install(name: String): CercaIdentityStore.Identity = runBlocking {
        CercaIdentityStore.reset(ctx)
        CercaIdentityStore.setDisplayName(ctx, name)
        val id = CercaIdentityStore.identity.value!!
        CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, name, id.publicKeyBase64).getOrThrow())
        CercaIdentityStore.identity.value!!
    }

    @Test fun textSharedFromAnotherAppReachesTheChosenMember() {
        val luis = install("Luis")
        val ana = install("Ana")
        runBlocking {
            val code = CercaApi(token = ana.token).createCircle("Casa").getOrThrow().second
            CercaApi(token = luis.token).joinCircle(code).getOrThrow()
        }
        val share = Robolectric.buildActivity(ShareTargetActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mira esto")).setup().get()
        val list = share.findViewById<LinearLayout>(R.id.members_list)
        waitFor { (0 until list.childCount).any { (list.getChildAt(it).findViewById<TextView>(R.id.label))?.text == "Luis" } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.label)?.text == "Luis" }.performClick()
        share.findViewById<android.view.View>(R.id.btn_send).performClick()
        waitFor { share.isFinishing }

        val msg = runBlocking { CercaApi(token = luis.token).inbox(0).getOrThrow() }.single()
        val body = JSONObject(String(CercaCrypto.decryptEnvelope(luis.privateKey, msg.ciphertextEnvelope)!!))
        assertEquals("Mira esto", body.getString("t"))
        assertEquals(ana.deviceId, msg.senderDeviceId)
    }
}
