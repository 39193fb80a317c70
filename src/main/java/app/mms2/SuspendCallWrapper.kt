package app.mms2

/** Runs a suspend block and wraps whatever it returns in a [SuspendResult]. */
class SuspendCallWrapper(
    private val block: suspend () -> Any?,
) {
    /**
     * Each call runs the block again; its result, even null, gets wrapped.
     */
    suspend fun run(): SuspendResult = SuspendResult(block())
}
