/*
 * Returns System.currentTimeMillis boxed as Any on every call, the same as ClockMillis2.
 */
package app.mms

object WallClockMillis : () -> Any {
    override fun invoke(): Any = System.currentTimeMillis()
}
