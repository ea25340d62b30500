/*
 * Keeps the user's own identity in one SharedPreferences file and mirrors it in a StateFlow that
 * callers observe: a random device id, a token, an X25519 key pair and profile fields. init or
 * ensureIdentity must run first, and every setter returns silently while the flow is still null.
 * init loads the stored identity, or generates and saves a fresh one if that fails. Each setter
 * writes its change with apply() and then publishes a copy of the current Identity. reset and
 * logout drop everything and replace it with a newly generated identity.
 */
package com.pelrolin.cerca.family

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

// Identidad propia del usuario en cerca. Al arrancar por primera vez generamos un
// par X25519 y un token aleatorio.
//
// Todo se persiste en SharedPreferences.
object CercaIdentityStore {

    /**
     * All keys share this one file, so the clear() in reset wipes every one of them, including any
     * key added later.
     */
    private const val PREFS = "cerca_identity"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_TOKEN = "token"
    private const val KEY_PRIV = "x25519_priv"
    private const val KEY_PUB = "x25519_pub"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_EMAIL = "email"
    private const val KEY_USER_UUID = "user_uuid"
    private const val KEY_AVATAR_UPDATED_MS = "avatar_updated_ms"

    // Base de la URL de los avatares.
    const val AVATAR_URL_BASE = "https://files.example/cerca/uploads/avatars/"

    /**
     * Immutable snapshot: every change goes through copy(), so observers of the flow receive a new
     * value instead of seeing a mutated one.
     */
    data class Identity(
        val deviceId: String,
        val token: String,
        val displayName: String,
        val registered: Boolean,
        val email: String?,
        val userUuid: String?,
        val avatarUpdatedMs: Long?,
        val privateKey: X25519PrivateKeyParameters,
        val publicKey: X25519PublicKeyParameters,
    ) {
        /**
         * Recomputed on each access from the raw public key bytes; this is the form sent to the
         * backend in registerWithVersion.
         */
        val publicKeyBase64: String
            get() = Base64.getEncoder().encodeToString(publicKey.encoded)

        /**
         * True only for a non-null, non-blank email, so storing "" through setEmail counts as
         * having no credentials.
         */
        val hasCredentials: Boolean get() = !email.isNullOrBlank()

        // URL del avatar: usa el uuid del usuario si lo hay; si no, el deviceId.
        val avatarUrl: String?
            get() = avatarUpdatedMs?.let { "$AVATAR_URL_BASE${userUuid ?: deviceId}.jpg?t=$it" }
    }

    /**
     * Null until init runs; every mutator below checks this and does nothing while it is null.
     */
    private val _identity = MutableStateFlow<Identity?>(null)
    val identity: StateFlow<Identity?> = _identity

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Overwrites any value already in the flow by re-reading the file, unlike ensureIdentity,
        // which only runs init when the flow is empty.
        _identity.value = load(prefs) ?: generate(prefs)
    }

    fun setDisplayName(context: Context, name: String) {
        val current = _identity.value ?: return
        // For example, "  Ana  " becomes "Ana"; a blank result or one equal to the current name
        // causes no write and no emission.
        val clean = name.trim().take(40)
        if (clean.isBlank() || clean == current.displayName) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_DISPLAY_NAME, clean).apply()
        _identity.value = current.copy(displayName = clean)
    }

    fun markRegistered(context: Context, backendToken: String) {
        val current = _identity.value ?: return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The token from the backend replaces the locally generated random one, both in the file
        // and in memory.
        prefs.edit().putString(KEY_TOKEN, backendToken).putBoolean(KEY_REGISTERED, true).apply()
        _identity.value = current.copy(token = backendToken, registered = true)
    }

    fun setEmail(context: Context, email: String) {
        val current = _identity.value ?: return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No validation is done, so any string, empty included, is stored as given.
        prefs.edit().putString(KEY_EMAIL, email).apply()
        _identity.value = current.copy(email = email)
    }

    // uuid del usuario registrado; determina la URL de su avatar.
    fun setUserUuid(context: Context, userUuid: String) {
        val current = _identity.value ?: return
        // A blank uuid or the same uuid is ignored, so the avatar URL keeps its previous base.
        if (userUuid.isBlank() || userUuid == current.userUuid) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_USER_UUID, userUuid).apply()
        _identity.value = current.copy(userUuid = userUuid)
    }

    // Marca cuándo se actualizó el avatar (epoch ms) para refrescar la imagen.
    fun setAvatarUpdatedMs(context: Context, ms: Long) {
        val current = _identity.value ?: return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // load later reads a stored value of 0 or below as no timestamp, so such a value only
        // yields an avatar URL until the next init.
        prefs.edit().putLong(KEY_AVATAR_UPDATED_MS, ms).apply()
        _identity.value = current.copy(avatarUpdatedMs = ms)
    }

    // Guarda el token, nombre y email recibidos al iniciar sesión y marca la cuenta
    // como registrada.
    fun updateFromLogin(
        context: Context,
        token: String,
        displayName: String,
        email: String,
        userUuid: String? = null,
        serverDeviceId: String? = null,
    ) {
        val current = _identity.value ?: return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_EMAIL, email)
            .putBoolean(KEY_REGISTERED, true)
        // When userUuid is null, the stored uuid is left untouched, matching the userUuid ?:
        // current.userUuid used in the copy below.
        if (userUuid != null) editor.putString(KEY_USER_UUID, userUuid)
        // Adopta el deviceId del servidor si viene y no está vacío; si no, conserva el actual.
        val effectiveDeviceId = if (serverDeviceId.isNullOrBlank()) current.deviceId else serverDeviceId
        // The device id is rewritten only when it actually changes.
        if (effectiveDeviceId != current.deviceId) editor.putString(KEY_DEVICE_ID, effectiveDeviceId)
        editor.apply()
        _identity.value = current.copy(
            deviceId = effectiveDeviceId,
            token = token,
            displayName = displayName,
            email = email,
            userUuid = userUuid ?: current.userUuid,
            registered = true,
        )
    }

    // Borra la identidad y genera una NUEVA (deviceId/clave nuevos).
    fun reset(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and queues its disk writes in order,
        // so the writes made by generate land after this clear.
        prefs.edit().clear().apply()
        _identity.value = generate(prefs)
    }

    /** Cierra la sesión en el servidor (si falla, da igual) y genera una identidad nueva. */
    suspend fun logout(context: Context, id: Identity) {
        // Any failure of the server call is swallowed. The token comes from the id argument, not
        // from the flow, and reset runs either way.
        runCatching { CercaApi(token = id.token).authLogout() }
        reset(context)
    }

    /** Refresca el registro del dispositivo en el backend con la versión instalada. */
    suspend fun registerWithVersion(context: Context) {
        val id = _identity.value ?: return
        // Only a registered identity with a non-blank token is refreshed.
        if (!id.registered || id.token.isBlank()) return
        // A lookup failure or a missing versionName yields null, which is passed on as the
        // version.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        // On success, the value the call yields becomes the new token through markRegistered; on
        // failure, nothing changes.
        CercaApi(token = id.token).registerDevice(id.deviceId, id.displayName, id.publicKeyBase64, version)
            .onSuccess { markRegistered(context, it) }
    }

    fun ensureIdentity(context: Context) {
        if (_identity.value == null) init(context)
    }

    private fun load(prefs: SharedPreferences): Identity? {
        // Each of the four required entries returns null when missing, and init then generates a
        // new identity.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: return null
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val priv = prefs.getString(KEY_PRIV, null) ?: return null
        val pub = prefs.getString(KEY_PUB, null) ?: return null
        val name = prefs.getString(KEY_DISPLAY_NAME, null) ?: "Yo"
        val registered = prefs.getBoolean(KEY_REGISTERED, false)
        val email = prefs.getString(KEY_EMAIL, null)
        val userUuid = prefs.getString(KEY_USER_UUID, null)
        // A missing entry or a non-positive stored value both become null, so avatarUrl is null.
        val avatarUpdatedMs = if (prefs.contains(KEY_AVATAR_UPDATED_MS)) {
            prefs.getLong(KEY_AVATAR_UPDATED_MS, 0L).takeIf { it > 0L }
        } else null
        // Bad Base64, or key bytes shorter than the 32 an X25519 key needs, throw here; the
        // exception becomes null, which makes init regenerate.
        return runCatching {
            Identity(
                deviceId, token, name, registered, email, userUuid, avatarUpdatedMs,
                X25519PrivateKeyParameters(Base64.getDecoder().decode(priv), 0),
                X25519PublicKeyParameters(Base64.getDecoder().decode(pub), 0),
            )
        }.getOrNull()
    }

    private fun generate(prefs: SharedPreferences): Identity {
        val deviceId = UUID.randomUUID().toString()
        // 32 random bytes encode to a 44-character Base64 string (11 groups of 4, with padding).
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
            Base64.getEncoder().encodeToString(it)
        }
        val kpg = X25519KeyPairGenerator()
        kpg.init(X25519KeyGenerationParameters(SecureRandom()))
        val kp = kpg.generateKeyPair()
        val priv = kp.private as X25519PrivateKeyParameters
        val pub = kp.public as X25519PublicKeyParameters

        // Only the required entries and the default name are written. Registered, email, uuid and
        // avatar keys already in the file are not touched here.
        prefs.edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_TOKEN, token)
            .putString(KEY_PRIV, Base64.getEncoder().encodeToString(priv.encoded))
            .putString(KEY_PUB, Base64.getEncoder().encodeToString(pub.encoded))
            .putString(KEY_DISPLAY_NAME, "Yo")
            .apply()

        // A new identity starts unregistered, with no email, uuid or avatar timestamp.
        return Identity(deviceId, token, "Yo", false, null, null, null, priv, pub)
    }
}
