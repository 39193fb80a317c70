/*
 * Returns the current wall-clock time in epoch milliseconds, boxed as Any, on each call.
 */
package app.mms

object ClockMillis2 : () -> Any {
    override fun invoke(): Any = System.currentTimeMillis()
}
