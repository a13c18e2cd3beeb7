/*
 * Decrypts a delivered key with AES-GCM, using the app key's bytes as the AES key.
 */
package droom.daro.mediation.sdk.resolve

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val IV_SIZE = 12
private const val TAG_BITS = 128

/**
 * The app key's bytes, which decrypt a delivered key: Base64 of a 12-byte IV and AES/GCM ciphertext.
 */
internal class KeyMaterial(private val bytes: ByteArray) {
    /** The plain key, or null when the value does not decrypt with these bytes. */
    fun decrypt(encrypted: String): String? = runCatching {
        val data = Base64.getDecoder().decode(encrypted)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Several inputs throw: a key that is not 16, 24 or 32 bytes, input shorter than 12 bytes,
        // or bad Base64. A wrong key fails the tag check in doFinal. runCatching turns each of
        // these into null.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(bytes, "AES"), GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE).toString(Charsets.UTF_8)
    }.getOrNull()
}
