package app.mms

/**
 * Supplies the current wall-clock time in epoch milliseconds as a Long-returning function.
 */
object ClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
