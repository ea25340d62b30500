package com.pelrolin.cerca.family

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Installs of the app in one test process: each registers its own identity with the backend stand-in. */
object Installs {
    /**
     * A fresh install registered as a device; it stays the store's current identity. The process's
     * inbox loop is stopped: installs sharing one process read their inboxes when a run says so.
     */
    fun install(ctx: Context, name: String): CercaIdentityStore.Identity = runBlocking {
        ChatInboxPoller.stopPolling()
        CercaIdentityStore.reset(ctx)
        CercaIdentityStore.setDisplayName(ctx, name)
        val id = CercaIdentityStore.identity.value!!
        CercaIdentityStore.markRegistered(ctx, CercaApi().registerDevice(id.deviceId, name, id.publicKeyBase64).getOrThrow())
        CercaIdentityStore.identity.value!!
    }

    /** A fresh install that signs up to the account [email] (or logs in to it); it stays the current identity. */
    fun account(ctx: Context, email: String, name: String, signUp: Boolean): CercaIdentityStore.Identity = runBlocking {
        CercaIdentityStore.reset(ctx)
        val id = CercaIdentityStore.identity.value!!
        val auth = if (signUp) CercaApi().authRegister(email, "secreto1", name, id.deviceId, id.publicKeyBase64).getOrThrow()
            else CercaApi().authLogin(email, "secreto1", id.deviceId, id.publicKeyBase64).getOrThrow()
        CercaIdentityStore.updateFromLogin(ctx, auth.token, name, email, auth.userId, auth.serverDeviceId)
        CercaIdentityStore.identity.value!!
    }

    /** Puts [id] back as the current identity, the way the store keeps it. */
    fun become(ctx: Context, id: CercaIdentityStore.Identity) {
        val b64 = Base64.getEncoder()
        ctx.getSharedPreferences("cerca_identity", Context.MODE_PRIVATE).edit().clear()
            .putString("device_id", id.deviceId).putString("token", id.token).putString("display_name", id.displayName)
            .putString("x25519_priv", b64.encodeToString(id.privateKey.encoded))
            .putString("x25519_pub", b64.encodeToString(id.publicKey.encoded)).putBoolean("registered", true)
            .apply { id.email?.let { putString("email", it) }; id.userUuid?.let { putString("user_uuid", it) } }.commit()
        CercaIdentityStore.init(ctx)
    }

    /** FileProvider keeps an authority's roots for the whole process, but each test has its own data dir: forget them. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Runs the main looper until [done] holds (network calls finish on IO). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
