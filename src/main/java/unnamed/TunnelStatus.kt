package unnamed

/**
 * One tunnel status as published to the status stream. Java callers pass every value followed by
 * a mask whose bit n+1 marks the n-th value after [state] as left at its default (0 or null).
 */
data class TunnelStatus(
    val state: String,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val rxBytesPerSec: Long = 0L,
    val txBytesPerSec: Long = 0L,
    val connectedSinceMillis: Long = 0L,
    val ip: String? = null,
    val errorMessage: String? = null,
    val peerId: String? = null,
    val transport: String? = null,
    val mode: String? = null,
) {
    constructor(
        state: String, rxBytes: Long, txBytes: Long, rxBytesPerSec: Long, txBytesPerSec: Long,
        connectedSinceMillis: Long, ip: String?, errorMessage: String?, peerId: String?,
        transport: String?, mode: String?, defaults: Int,
    ) : this(
        state,
        if (defaults and 2 != 0) 0L else rxBytes,
        if (defaults and 4 != 0) 0L else txBytes,
        if (defaults and 8 != 0) 0L else rxBytesPerSec,
        if (defaults and 16 != 0) 0L else txBytesPerSec,
        if (defaults and 32 != 0) 0L else connectedSinceMillis,
        if (defaults and 64 != 0) null else ip,
        if (defaults and 128 != 0) null else errorMessage,
        if (defaults and 256 != 0) null else peerId,
        if (defaults and 512 != 0) null else transport,
        if (defaults and 1024 != 0) null else mode,
    )

    /** The map sent to Flutter on the status stream. */
    fun toMap(): Map<String, Any?> = mapOf(
        "state" to state, "rxBytes" to rxBytes, "txBytes" to txBytes,
        "rxBytesPerSec" to rxBytesPerSec, "txBytesPerSec" to txBytesPerSec,
        "connectedSinceMillis" to connectedSinceMillis, "ip" to ip, "errorMessage" to errorMessage,
        "peerId" to peerId, "transport" to transport, "mode" to mode,
    )
}
