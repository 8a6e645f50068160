/*
 * Registers this device as a peer with the Nexus server over HTTP, turns the reply into a nested
 * map of WireGuard and stealth transport settings, and deletes peers by id. Peer calls use the
 * access token cached in QuickConnectDelegate or get one from fetchAccessToken, which trades the
 * stored refresh token under a shared lock and saves the rotated token in SessionStore. Both peer
 * calls retry once with a forced refresh after a 401. A second 401, or a refresh the server
 * rejects, clears the stored session and throws AuthException. Every request carries the same
 * contract, platform and version-code headers.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object NexusPeers {
    /**
     * One client is built on first use and shared by every request in this object.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /** Son arka plan kaydının zamanı; 30 sn içinde tekrar tetiklenmeyi engeller. */
    @Volatile
    private var lastRegisterMillis: Long = 0

    private val refreshLock = RefreshMutex()

    fun registerInBackground(context: Context) {
        val now = System.currentTimeMillis()
        // The first call always passes because the timestamp starts at 0. After that, a call made,
        // say, 10 000 ms after the last accepted one returns without doing anything.
        if (now - lastRegisterMillis < 30_000) return
        lastRegisterMillis = now
        val appContext = context.applicationContext
        // This is fire-and-forget on the IO dispatcher. runCatching swallows every failure,
        // including AuthException, so the caller never sees the result or an error.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { registerPeer(appContext, androidPublicKey = "") }
        }
    }

    /** Stealth TLS: sunucudan gelen WireGuard ve stealth yapılandırmasını döner. */
    suspend fun registerPeer(context: Context, androidPublicKey: String): Map<String, Any?>? {
        val store = SessionStore(context)
        val baseUrl = store.baseUrl()
        // A stored version code below 1 is replaced by 1, so 0 or -5 are both sent as 1.
        val clientVersionCode = store.prefs().getInt("quick_app_version_code", 1).takeIf { it >= 1 } ?: 1

        // The cached token is preferred. Otherwise a non-forced fetch runs, which may still return
        // a token another caller stored in the meantime.
        var accessToken = QuickConnectDelegate.accessToken?.takeIf { it.isNotBlank() } ?: fetchAccessToken(context, false)

        val body = JSONObject()
            .put("publicKey", androidPublicKey)
            .put("deviceLabel", "Android")
            .put("platform", "android")
            .put("transport", "stealth_ws")
            .put("mode", "direct")
            .toString()

        // There are two attempts. A 401 on the first forces a refresh and loops again with the new
        // token. A 401 on the second clears the session and throws.
        repeat(2) { attempt ->
            val request = Request.Builder().apply {
                url("$baseUrl/v1/nexus/peers")
                method("POST", body.toRequestBody(jsonMediaType))
                addNexusHeaders(clientVersionCode, accessToken)
            }.build()

            // execute blocks the calling thread, and use closes the response on every exit path.
            // The body is read before the status checks so its error text is available to them.
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string()
                if (response.code == 401 && attempt == 0) {
                    accessToken = fetchAccessToken(context, forceRefresh = true)
                    return@repeat
                }
                if (response.code == 401) {
                    QuickConnectDelegate.accessToken = null
                    store.clear()
                    throw AuthException("Oturum süresi doldu. Uygulamadan giriş yapın.")
                }
                // A non-2xx status or an empty body raises IllegalStateException. It carries the
                // server's message if one can be parsed, otherwise the fallback with the status
                // code.
                if (response.code !in 200..299 || text.isNullOrBlank()) {
                    error(extractErrorMessage(text, "Stealth TLS bağlantısı kurulamadı (HTTP ${response.code})."))
                }
                return buildStealthPeerConfig(JSONObject(text))
            }
        }
        throw AuthException("Oturum süresi doldu. Uygulamadan giriş yapın.")
    }

    private fun buildStealthPeerConfig(root: JSONObject): Map<String, Any?> {
        val peerId = root.getJSONObject("peer").getString("id")
        val wireguard = root.getJSONObject("wireguard")
        val stealth = root.optJSONObject("stealth")
            ?: error("Stealth TLS yapılandırması sunucudan alınamadı.")

        return mapOf(
            "peerId" to peerId,
            "transport" to "stealth_ws",
            "mode" to "direct",
            "wireguard" to mapOf(
                "addressCidr" to wireguard.getString("addressCidr"),
                "dns" to parseStringList(wireguard.optJSONArray("dns"), listOf("1.1.1.1", "9.9.9.9")),
                "mtu" to wireguard.optInt("mtu", 1420),
                "serverPublicKey" to wireguard.getString("serverPublicKey"),
                "presharedKey" to wireguard.getString("presharedKey"),
                "endpoint" to wireguard.optString("endpoint", "127.0.0.1:443"),
                "allowedIps" to parseStringList(wireguard.optJSONArray("allowedIps"), listOf("0.0.0.0/0")),
                "persistentKeepaliveSec" to wireguard.optInt("persistentKeepaliveSec", 25),
            ),
            "stealth" to mapOf(
                "url" to stealth.getString("url"),
                "vlessUuid" to stealth.getString("vlessUuid"),
                "authHeaderPeerId" to stealth.getString("authHeaderPeerId"),
                "authHeaderToken" to stealth.getString("authHeaderToken"),
                "targetUdp" to stealth.optString("targetUdp", "127.0.0.1:443"),
            ),
        )
    }

    private fun parseStringList(array: JSONArray?, fallback: List<String>): List<String> {
        if (array == null || array.length() == 0) return fallback
        return buildList {
            for (i in 0 until array.length()) {
                val value = array.optString(i)
                if (value.isNotBlank()) add(value)
            }
        }.ifEmpty { fallback }
    }

    suspend fun removePeer(context: Context, peerId: String) {
        if (peerId.isBlank()) return
        // Silme sırasında oluşan hatalar yok sayılır.
        try {
            val store = SessionStore(context)
            val baseUrl = store.baseUrl()
            val clientVersionCode = store.prefs().getInt("quick_app_version_code", 1).takeIf { it >= 1 } ?: 1
            var accessToken = QuickConnectDelegate.accessToken?.takeIf { it.isNotBlank() } ?: fetchAccessToken(context, false)

            // This follows the same two-attempt pattern as registerPeer. Any status other than a
            // first-attempt 401, including error statuses, ends the method after one response.
            repeat(2) { attempt ->
                val request = Request.Builder().apply {
                    // Uri.encode escapes characters in the id that would otherwise change the URL
                    // path.
                    url("$baseUrl/v1/nexus/peers/${Uri.encode(peerId)}")
                    method("DELETE", EMPTY_REQUEST)
                    addNexusHeaders(clientVersionCode, accessToken)
                }.build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.code == 401 && attempt == 0) {
                        accessToken = fetchAccessToken(context, forceRefresh = true)
                        return@repeat
                    }
                    return
                }
            }
        } catch (ignored: Throwable) {
        }
    }

    /**
     * The lock runs refreshes one at a time, so concurrent callers do not each send the same
     * refresh token. A non-forced caller that waited on the lock returns the token the previous
     * holder stored.
     */
    suspend fun fetchAccessToken(context: Context, forceRefresh: Boolean): String = refreshLock.withLock {
        if (!forceRefresh) {
            QuickConnectDelegate.accessToken?.takeIf { it.isNotBlank() }?.let { return@withLock it }
        }

        val store = SessionStore(context)
        val refreshToken = store.refreshToken()
            ?: throw AuthException("Oturum açmanız gerekiyor.")
        val baseUrl = store.baseUrl()
        val clientVersionCode = store.prefs().getInt("quick_app_version_code", 1).takeIf { it >= 1 } ?: 1

        val body = JSONObject()
            .put("refreshToken", refreshToken)
            .toString()

        val request = Request.Builder().apply {
            url("$baseUrl/v1/auth/token/refresh")
            method("POST", body.toRequestBody(jsonMediaType))
            addNexusHeaders(clientVersionCode, accessToken = null)
        }.build()

        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // The error code is taken from a top-level "code" or from error.code. A body that is
            // blank or not JSON yields null rather than failing.
            val oauthCode = runCatching {
                if (text.isNullOrBlank()) return@runCatching null
                val root = JSONObject(text)
                root.optString("code").takeIf { it.isNotBlank() }
                    ?: root.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
            }.getOrNull()

            // Any of these conditions is treated as a dead session. The cached token and the
            // stored session are dropped before throwing.
            if (response.code == 401 || oauthCode == "UNAUTHORIZED" || oauthCode == "TOKEN_REUSED") {
                QuickConnectDelegate.accessToken = null
                store.clear()
                throw AuthException("Oturum süresi doldu. Uygulamadan giriş yapın.")
            }
            if (response.code !in 200..299 || text.isNullOrBlank()) {
                error(extractErrorMessage(text, "Oturum yenilenemedi (HTTP ${response.code})."))
            }

            val root = JSONObject(text)
            val accessToken = root.optString("accessToken")
            val newRefresh = root.optString("refreshToken")
            // Both tokens must be non-blank; if either is blank, nothing is saved.
            if (accessToken.isBlank() || newRefresh.isBlank()) {
                error("Sunucu geçersiz oturum yanıtı döndürdü.")
            }
            // The rotated refresh token is persisted and flagged before the new access token is
            // published.
            store.prefs().edit {
                putString("quick_refresh_token", newRefresh)
                putBoolean("quick_refresh_rotated", true)
            }
            QuickConnectDelegate.accessToken = accessToken
            accessToken
        }
    }

    /**
     * Authorization is added only for a non-blank token. The refresh request passes null, so it
     * goes out without one.
     */
    private fun Request.Builder.addNexusHeaders(clientVersionCode: Int, accessToken: String?) {
        header("X-NS-Contract", "1.0.0")
        header("X-NS-Client-Platform", "android")
        header("X-NS-Client-Version-Code", clientVersionCode.toString())
        if (!accessToken.isNullOrBlank()) {
            header("Authorization", "Bearer $accessToken")
        }
    }

    /**
     * Tries the top-level "message" first, then error.message. A blank body, non-JSON text or a
     * missing message all give the fallback.
     */
    private fun extractErrorMessage(body: String?, fallback: String): String {
        if (body.isNullOrBlank()) return fallback
        return runCatching {
            val root = JSONObject(body)
            root.optString("message").takeIf { it.isNotBlank() }
                ?: root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: fallback
        }.getOrElse { fallback }
    }

    /**
     * The JSON content type is used for both POST bodies, the peer registration and the token
     * refresh.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
}
