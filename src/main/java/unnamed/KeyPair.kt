package unnamed

/** The device's WireGuard key pair, both keys in base64. */
class KeyPair(@JvmField val privateKey: String, @JvmField val publicKey: String)
