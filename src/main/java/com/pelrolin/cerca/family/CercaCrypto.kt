package com.pelrolin.cerca.family

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Cifrado extremo a extremo de Cerca.
 *
 * - Sobre (envelope) para un dispositivo: X25519 efímero contra su clave pública, HKDF-SHA256 y
 *   AES-256-GCM. Formato Base64 de `pubEfímera(32) || nonce(12) || cifrado+tag`.
 * - Blob: contenido cifrado con una clave aleatoria de 32 bytes; esa clave viaja en un sobre por
 *   dispositivo.
 * - Simétrico con clave de 32 bytes: `nonce(12) || cifrado+tag` (AES-256-GCM).
 */
object CercaCrypto {

    private const val NONCE = 12
    private const val TAG_BITS = 128
    private val INFO = "cerca-envelope-v1".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()

    /** Texto cifrado común y la clave de contenido envuelta para cada deviceId. */
    class MultiRecipientBlob(val ciphertext: ByteArray, val keyEnvelopes: Map<String, String>)

    /** Texto cifrado y la clave de contenido envuelta para un solo dispositivo. */
    class Blob(val ciphertext: ByteArray, val keyEnvelope: String)

    fun toB64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun fromB64(s: String): ByteArray = Base64.getDecoder().decode(s)

    // ── sobres X25519 ────────────────────────────────────────

    fun encryptEnvelope(pubkeyB64: String, plain: ByteArray): String {
        val recipient = X25519PublicKeyParameters(fromB64(pubkeyB64), 0)
        val eph = X25519PrivateKeyParameters(random)
        val ephPub = eph.generatePublicKey().encoded
        val key = derive(eph, recipient, ephPub, recipient.encoded)
        return toB64(ephPub + encrypt(plain, key))
    }

    /** Abre un sobre con la clave privada propia; null si no es para ella o está dañado. */
    fun decryptEnvelope(priv: X25519PrivateKeyParameters, env: String): ByteArray? = runCatching {
        val raw = fromB64(env)
        val ephPub = raw.copyOfRange(0, 32)
        val key = derive(priv, X25519PublicKeyParameters(ephPub, 0), ephPub, priv.generatePublicKey().encoded)
        decrypt(raw.copyOfRange(32, raw.size), key)
    }.getOrNull()

    private fun derive(
        priv: X25519PrivateKeyParameters, pub: X25519PublicKeyParameters, ephPub: ByteArray, recipientPub: ByteArray,
    ): ByteArray {
        val shared = ByteArray(32)
        X25519Agreement().apply { init(priv) }.calculateAgreement(pub, shared, 0)
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, ephPub + recipientPub, INFO)) }
            .generateBytes(out, 0, out.size)
        return out
    }

    // ── blobs ────────────────────────────────────────────────

    fun encryptBlob(pubkeyB64: String, plain: ByteArray): Blob {
        val key = newKey()
        return Blob(encrypt(plain, key), encryptEnvelope(pubkeyB64, key))
    }

    fun encryptBlobForMany(keys: Map<String, String>, plain: ByteArray): MultiRecipientBlob {
        val key = newKey()
        return MultiRecipientBlob(encrypt(plain, key), keys.mapValues { (_, pub) -> encryptEnvelope(pub, key) })
    }

    fun decryptBlob(priv: X25519PrivateKeyParameters, ciphertext: ByteArray, keyEnvelope: String): ByteArray {
        val key = decryptEnvelope(priv, keyEnvelope) ?: throw IllegalArgumentException("Sobre no válido para este dispositivo")
        return decrypt(ciphertext, key)
    }

    // ── simétrico ────────────────────────────────────────────

    fun encrypt(plain: ByteArray, key: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain)
    }

    fun decrypt(ct: ByteArray, key: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, ct.copyOfRange(0, NONCE)).doFinal(ct, NONCE, ct.size - NONCE)

    fun sealBytes(key: ByteArray, plain: ByteArray): ByteArray = encrypt(plain, key)
    fun openBytes(key: ByteArray, sealed: ByteArray): ByteArray = decrypt(sealed, key)
    fun sealWithKey(key: ByteArray, plain: ByteArray): String = toB64(encrypt(plain, key))
    fun openWithKey(key: ByteArray, sealed: String): ByteArray = decrypt(fromB64(sealed), key)

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }

    private fun newKey() = ByteArray(32).also { random.nextBytes(it) }

    /** Huella de una clave pública: SHA-256 en hexadecimal. */
    fun fingerprint(pub: X25519PublicKeyParameters): String =
        MessageDigest.getInstance("SHA-256").digest(pub.encoded).joinToString("", transform = HexByteFormatter)
}
