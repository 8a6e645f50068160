/*
 * Reads and writes the quick-connect session and the device key pair in one encrypted preferences
 * file. The preferences object and the key pair live in companion fields shared by every instance,
 * so each store in the process uses the same file handle and the same key pair. Both are built
 * under prefsLock.
 */
package unnamed

import android.content.Context
import androidx.core.content.edit

/** The quick-connect session, kept in the encrypted preferences file "ns_nexus_keystore". */
class SessionStore @JvmOverloads constructor(context: Context, @Suppress("UNUSED_PARAMETER") flags: Int = 0) {
    private val appContext: Context = context.applicationContext ?: context

    fun prefs(): EncryptedPrefs {
        // A fast path without the lock. The second check inside the lock keeps two threads from
        // creating the preferences twice.
        cachedPrefs?.let { return it }
        synchronized(prefsLock) {
            return cachedPrefs ?: EncryptedPrefs.create(appContext, "ns_nexus_keystore",
                MasterKeyHelper.build(KeyGenBuilder().apply { useDefaultScheme() })).also { cachedPrefs = it }
        }
    }

    fun baseUrl(): String = prefs().getString("quick_api_origin", null) ?: "https://api.vendor.example"

    /**
     * A blank stored token counts as no token.
     */
    fun refreshToken(): String? = prefs().getString("quick_refresh_token", null)?.takeIf { it.isNotBlank() }

    /** Forgets the session; the device's key pair stays. */
    fun clear() = prefs().edit {
        remove("quick_refresh_token")
        remove("quick_refresh_rotated")
        remove("quick_active_peer_id")
    }

    fun setActivePeerId(peerId: String?) = prefs().edit { putString("quick_active_peer_id", peerId) }

    /** The device's WireGuard key pair, made once and kept. */
    fun loadKeyPair(): KeyPair = synchronized(prefsLock) {
        keyInstance ?: run {
            val prefs = prefs()
            val privateKey = prefs.getString("device_private_key", null)
            val pair = if (privateKey != null) {
                com.wireguard.crypto.KeyPair(com.wireguard.crypto.Key.fromBase64(privateKey))
            } else {
                com.wireguard.crypto.KeyPair().also {
                    // commit = true writes synchronously, so the new private key is stored before
                    // its public half is handed out.
                    prefs.edit(commit = true) { putString("device_private_key", it.privateKey.toBase64()) }
                }
            }
            KeyPair(pair.privateKey.toBase64(), pair.publicKey.toBase64()).also { keyInstance = it }
        }
    }

    companion object {
        @JvmField @Volatile var cachedPrefs: EncryptedPrefs? = null
        @JvmField val prefsLock = Any()
        @JvmField @Volatile var keyInstance: KeyPair? = null
    }
}
