/*
 * Exercises the account and family screens against a local CercaServer started before each test.
 * The tests cover sign-up and login, an avatar photo taken while the screen is recreated, creating
 * and joining a circle, and text shared from another app to chosen members. Separate installs are
 * simulated by resetting CercaIdentityStore between activities or through the Installs helpers.
 * Server state is checked by calling CercaApi with each account's token, after waiting through
 * waitFor or short polling loops.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import java.io.File
import com.pelrolin.cerca.family.Installs.account
import com.pelrolin.cerca.family.Installs.forgetFileProviderRoots
import org.robolectric.shadows.ShadowDialog
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.EditText
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.stubs.NominatimStandIn
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.google.android.material.button.MaterialButtonToggleGroup
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaCrypto
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.Installs.install
import com.pelrolin.cerca.family.Installs.waitFor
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyScreensTest {
    private lateinit var server: CercaServer
    /**
     * A getter, so each access asks Robolectric for the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * baseUrl points at the server just started, so every CercaApi in the test reaches it;
     * tearDown stops it afterwards.
     */
    @Before fun setUp() { server = CercaServer().start(); CercaApi.baseUrl = server.apiUrl }
    @After fun tearDown() = server.stop()

    /**
     * Fills and submits the auth form; the name is typed only when one is given, as for sign-up.
     */
    private fun AuthActivity.submit(email: String, password: String, name: String? = null) {
        name?.let { findViewById<EditText>(R.id.input_name).setText(it) }
        findViewById<EditText>(R.id.input_email).setText(email)
        findViewById<EditText>(R.id.input_password).setText(password)
        findViewById<android.view.View>(R.id.btn_submit).performClick()
    }

    /**
     * Signs up, then logs in again after a reset, as a fresh install would. A wrong password shows
     * an error toast and leaves the identity unregistered; the right one restores the same display
     * name and userUuid.
     */
    @Test fun signUpThenLogInOnAnotherInstallAndAWrongPasswordIsRefused() {
        CercaIdentityStore.reset(ctx)
        val signUp = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // Register mode is chosen by hand; the later login submits with the toggle as the screen
        // opens.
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
        // The login answer arrives asynchronously, so the test polls for the error toast.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        assertEquals("Error: Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        assertFalse(CercaIdentityStore.identity.value!!.registered)

        login.submit("ana@example.org", "secreto1")
        waitFor { login.isFinishing }
        assertEquals("Ana", CercaIdentityStore.identity.value!!.displayName)
        assertEquals(ana.userUuid, CercaIdentityStore.identity.value!!.userUuid)
    }

    /**
     * Asks for a camera photo and writes an 800×600 JPEG to the file the camera intent named. It
     * then recreates the activity and delivers RESULT_OK to the new instance; the upload is seen
     * when avatarUpdatedMs becomes set.
     */
    @Test fun aPhotoTakenForMiCuentaIsUploadedThoughTheScreenIsMadeAnewWhileTheCameraIsInFront() {
        account(ctx, "ana@example.org", "Ana", signUp = true)
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        forgetFileProviderRoots()
        val screen = Robolectric.buildActivity(AccountActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.btn_change_photo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)   // "Hacer una foto ahora"
        val camera = shadowOf(screen.get()).nextStartedActivityForResult
        // The last path segment of the EXTRA_OUTPUT URI names the file the test fills under the
        // external avatars folder.
        val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(ctx.getExternalFilesDir(null), "avatars/${out.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The phone is turned while the camera app is in front: the answer reaches a new screen.
        screen.recreate().get().activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null)
        waitFor { CercaIdentityStore.identity.value!!.avatarUpdatedMs != null }
    }

    /**
     * Registers on the family screen; the code defaults to empty, which is how the creating member
     * registers.
     */
    private fun FamilyActivity.register(name: String, code: String = "") {
        findViewById<EditText>(R.id.input_display_name).setText(name)
        findViewById<EditText>(R.id.input_setup_join_code).setText(code)
        findViewById<View>(R.id.btn_register).performClick()
    }
    private fun FamilyActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun oneCreatesACircleAnotherJoinsWithItsCodeAndTheMembersListShowsBoth() {
        // geo answers with a street address for the coordinates the creator reports below.
        val geo = NominatimStandIn().apply { provide("Calle Mayor 1, Madrid", 40.4168, -3.7038) }
        CercaIdentityStore.reset(ctx)
        val a = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        a.register("Ana")
        waitFor { a.shows(R.id.state_no_circle) }
        a.findViewById<EditText>(R.id.input_new_circle_name).setText("Casa")
        a.findViewById<View>(R.id.btn_create_circle).performClick()
        waitFor { a.shows(R.id.state_in_circle) }
        // The join code is read from the toast shown on creation, after the Código: prefix.
        val code = ShadowToast.getTextOfLatestToast().substringAfter("Código: ")
        val ana = CercaIdentityStore.identity.value!!
        // Posts the creator's location with battery 64, which the other member's list must show as
        // 64%.
        runBlocking { CercaApi(token = ana.token).updateLocation(CercaApi.LocationUpdate(40.4168, -3.7038, 5f, 64, 0f, false, null, CercaApi.Activity.Still)).getOrThrow() }

        CercaIdentityStore.reset(ctx)
        val l = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        l.register("Luis", code)
        waitFor { l.shows(R.id.state_in_circle) }
        // Clicking the first circle starts MembersActivity; the test builds that screen from the
        // intent the click started.
        l.findViewById<LinearLayout>(R.id.circles_container).getChildAt(0).performClick()
        val members = Robolectric.buildActivity(MembersActivity::class.java, shadowOf(l).nextStartedActivity).setup().get()
        val list = members.findViewById<RecyclerView>(R.id.members)
        fun row(i: Int, id: Int) = list.getChildAt(i)?.findViewById<TextView>(id)?.text?.toString()
        // Polls for up to 15 s, advancing the main looper 50 ms per try, until the second row
        // shows the address.
        val end = System.currentTimeMillis() + 15_000
        while (row(1, R.id.address) != "Calle Mayor 1, Madrid" && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // The viewer is listed first, marked (tú), and the other member second.
        assertEquals(listOf("Luis (tú)", "Ana"), (0..1).map { row(it, R.id.name) })
        assertEquals("Calle Mayor 1, Madrid", row(1, R.id.address))
        assertTrue(row(1, R.id.battery_pct)!!.endsWith("64%"))
        geo.close()
    }

    /**
     * One account signs in on two devices; the second device creates a circle that two other
     * installs join. Text shared from another app goes to both chosen members, and a recipient
     * must decrypt it with its private key and see the sending device.
     */
    @Test fun textSharedFromAnotherAppReachesTheChosenMembersAndMyOtherDeviceKeepsACopyOfEach() {
        val luis = install(ctx, "Luis")
        val eva = install(ctx, "Eva")
        val tablet = com.pelrolin.cerca.family.Installs.account(ctx, "ana@example.org", "Ana", signUp = true)
        val ana = com.pelrolin.cerca.family.Installs.account(ctx, "ana@example.org", "Ana", signUp = false)
        runBlocking {
            val code = CercaApi(token = ana.token).createCircle("Casa").getOrThrow().second
            CercaApi(token = luis.token).joinCircle(code).getOrThrow()
            CercaApi(token = eva.token).joinCircle(code).getOrThrow()
        }
        val share = Robolectric.buildActivity(ShareTargetActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mira esto")).setup().get()
        val list = share.findViewById<LinearLayout>(R.id.members_list)
        // Keeps only the rows whose label is one of the two joined members.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.label)?.text in listOf("Luis", "Eva") }
        waitFor { rows().size == 2 }
        rows().forEach { it.performClick() }
        share.findViewById<android.view.View>(R.id.btn_send).performClick()
        waitFor { share.isFinishing }

        val msg = runBlocking { CercaApi(token = luis.token).inbox(0).getOrThrow() }.single()
        // The decrypted body is JSON whose t field holds the shared text.
        val body = JSONObject(String(CercaCrypto.decryptEnvelope(luis.privateKey, msg.ciphertextEnvelope)!!))
        assertEquals("Mira esto", body.getString("t"))
        assertEquals(ana.deviceId, msg.senderDeviceId)
        // Ana's tablet gets a copy for her chat with each of them.
        assertEquals(2, runBlocking { CercaApi(token = tablet.token).inbox(0).getOrThrow() }.size)
    }
}
