package unnamed

class DataStoreOperation(
    private val delegate: ko,
    private val mode: Int,
) : ko {
    /**
     * Mode 0 unwraps a state: a failure rethrows its stored throwable and data forwards its
     * payload. Any other mode forwards only the map's keys.
     */
    override suspend fun h(value: Any?) {
        when (mode) {
            0 -> {
                when (val state = value as yl0) {
                    is lc0 -> {
                        throw state.b
                    }
                    is ug -> {
                        delegate.h(state.b)
                    }
                    is ho, is sp0, is x60 -> {
                        error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val set = (value as y50).a().keys
                delegate.h(set)
            }
        }
    }
}
