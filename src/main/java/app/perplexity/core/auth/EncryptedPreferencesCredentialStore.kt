/*
 * Stores a single auth record: the token, an optional cookie and an optional refresh timestamp are
 * packed into one length-prefixed byte blob, then encrypted and written as Base64 ciphertext plus
 * IV. read prefers the current session entries. When both are absent, it falls back to separately
 * encrypted token and cookie entries, and every write or clear deletes those. Both write and clear
 * go through commitWithRollback, which snapshots all six keys first so a failed commit can put
 * them back. The key is created under a fixed alias on first use and looked up again on each call.
 */
package app.perplexity.core.auth

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [PersistentAuthCredentialStore] that keeps credentials in [SharedPreferences] but encrypts the
 * whole record with a non-exportable AES/GCM key from AndroidKeyStore before it lands on disk.
 *
 * A fresh IV is generated for every write. Read failures are treated as "no persisted auth".
 */
internal class EncryptedPreferencesCredentialStore(
    private val preferences: SharedPreferences,
) : PersistentAuthCredentialStore {
    override fun read(): PersistedAuthRecord? {
        val ciphertext = preferences.getString(SESSION_CIPHERTEXT_KEY, null)
        val iv = preferences.getString(SESSION_IV_KEY, null)
        // The older format is tried only when both session entries are missing; records read from
        // it carry no timestamp.
        if (ciphertext == null && iv == null) {
            // A missing or unreadable token means no record, while a missing cookie just leaves
            // the cookie null.
            val token = readLegacyEncrypted(CIPHERTEXT_KEY, IV_KEY) ?: return null
            return PersistedAuthRecord(
                credentials = AuthCredentials(
                    token = token,
                    cookie = readLegacyEncrypted(COOKIE_CIPHERTEXT_KEY, COOKIE_IV_KEY),
                ),
                lastRefreshElapsedRealtimeNanos = null,
            )
        }
        // Having one of the pair without the other counts as no record, and the older entries are
        // not consulted.
        if (ciphertext == null || iv == null) return null
        // A wrong key, a failed GCM tag check, bad Base64 or a require failure in decodeRecord all
        // end up as null here.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            decodeRecord(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)))
        }.getOrNull()
    }

    override fun write(record: PersistedAuthRecord): Boolean {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates one during init; it is read back from cipher.iv
        // after encryption.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = Base64.encodeToString(
            cipher.doFinal(encodeRecord(record)),
            Base64.NO_WRAP,
        )
        // Encryption failures above are not caught, so they propagate out of write before any
        // preference is touched.
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        return commitWithRollback {
            putString(SESSION_CIPHERTEXT_KEY, ciphertext)
            putString(SESSION_IV_KEY, iv)
            // Deleting the older entries in the same edit means a successful write leaves only the
            // session format behind.
            remove(CIPHERTEXT_KEY).remove(IV_KEY)
            remove(COOKIE_CIPHERTEXT_KEY).remove(COOKIE_IV_KEY)
        }
    }

    override fun clear(): Boolean =
        commitWithRollback {
            remove(SESSION_CIPHERTEXT_KEY)
                .remove(SESSION_IV_KEY)
                .remove(CIPHERTEXT_KEY)
                .remove(IV_KEY)
                .remove(COOKIE_CIPHERTEXT_KEY)
                .remove(COOKIE_IV_KEY)
        }

    private fun readLegacyEncrypted(
        ciphertextKey: String,
        ivKey: String,
    ): String? {
        return runCatching {
            // Because runCatching is inline, this return leaves readLegacyEncrypted itself with
            // null.
            val ciphertext = preferences.getString(ciphertextKey, null) ?: return null
            val iv = preferences.getString(ivKey, null) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            // A blank decrypted value is reported as absent.
            String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8)
                .ifBlank { null }
        }.getOrNull()
    }

    private fun commitWithRollback(change: SharedPreferences.Editor.() -> Unit): Boolean {
        // Snapshots every managed key before the edit. A null value marks a key that was absent
        // and must be removed again on restore.
        val previous = PERSISTED_KEYS.associateWith { preferences.getString(it, null) }
        val editor = preferences.edit().apply(change)
        return try {
            // commit is synchronous and returns false when the write fails; in that case the
            // snapshot is written back and false is returned.
            if (editor.commit()) {
                true
            } else {
                restore(previous)
                false
            }
        } catch (error: Throwable) {
            // If restoring also fails, that failure is attached as suppressed to the original
            // error, which is then rethrown.
            runCatching { restore(previous) }
                .onFailure(error::addSuppressed)
            throw error
        }
    }

    /**
     * The result of this commit is ignored, so a failed restore is silent on the false-return
     * path.
     */
    private fun restore(previous: Map<String, String?>) {
        preferences.edit().apply {
            previous.forEach { (key, value) ->
                if (value == null) remove(key) else putString(key, value)
            }
        }.commit()
    }

    private fun encodeRecord(record: PersistedAuthRecord): ByteArray {
        val token = record.credentials.token.toByteArray(Charsets.UTF_8)
        val cookie = record.credentials.cookie?.toByteArray(Charsets.UTF_8)
        // Layout: token length, token bytes, cookie length (-1 for none), cookie bytes, timestamp.
        // For example, token "abc" with no cookie gives 4+3+4+0+8 = 19 bytes.
        val buffer = ByteBuffer.allocate(4 + token.size + 4 + (cookie?.size ?: 0) + Long.SIZE_BYTES)
            .putInt(token.size)
            .put(token)
            .putInt(cookie?.size ?: -1)
            .apply { cookie?.let { put(it) } }
            .putLong(record.lastRefreshElapsedRealtimeNanos ?: MISSING_TIMESTAMP)
        return buffer.array()
    }

    private fun decodeRecord(bytes: ByteArray): PersistedAuthRecord {
        val buffer = ByteBuffer.wrap(bytes)
        require(buffer.remaining() >= Int.SIZE_BYTES)
        val tokenLength = buffer.int
        // The token must be non-empty and must leave room for the cookie length field that
        // follows.
        require(tokenLength > 0 && tokenLength <= buffer.remaining() - Int.SIZE_BYTES)
        val token = ByteArray(tokenLength).also(buffer::get)
        val cookieLength = buffer.int
        // -1 is the no-cookie marker written by encodeRecord.
        require(cookieLength >= -1 && cookieLength <= buffer.remaining())
        val cookie = if (cookieLength >= 0) ByteArray(cookieLength).also(buffer::get) else null
        // Zero trailing bytes is accepted as a record without a timestamp. Any count other than 0
        // or 8 is rejected, and read then returns null.
        val timestamp = when (buffer.remaining()) {
            0 -> null
            Long.SIZE_BYTES -> buffer.long.takeIf { it != MISSING_TIMESTAMP }
            else -> error("Invalid authentication record")
        }
        return PersistedAuthRecord(
            credentials = AuthCredentials(
                token = String(token, Charsets.UTF_8),
                cookie = cookie?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() },
            ),
            lastRefreshElapsedRealtimeNanos = timestamp,
        )
    }

    private fun secretKey(): SecretKey {
        // An AndroidKeyStore instance must be loaded with null before keys can be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // The block mode and padding set here must match TRANSFORMATION, or cipher init fails.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val KEY_ALIAS = "perplexity_demo_auth_aes"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * A null timestamp is stored as this value, so a real Long.MIN_VALUE would read back as
         * null.
         */
        const val MISSING_TIMESTAMP = Long.MIN_VALUE
        const val SESSION_CIPHERTEXT_KEY = "session_ciphertext"
        const val SESSION_IV_KEY = "session_iv"

        const val CIPHERTEXT_KEY = "jwt_ciphertext"

        const val COOKIE_CIPHERTEXT_KEY = "cookie_ciphertext"

        const val IV_KEY = "jwt_iv"

        const val COOKIE_IV_KEY = "cookie_iv"

        /**
         * commitWithRollback snapshots and restores only these keys, so any new stored key must be
         * added here too.
         */
        val PERSISTED_KEYS = listOf(
            SESSION_CIPHERTEXT_KEY,
            SESSION_IV_KEY,
            CIPHERTEXT_KEY,
            IV_KEY,
            COOKIE_CIPHERTEXT_KEY,
            COOKIE_IV_KEY,
        )
    }
}
