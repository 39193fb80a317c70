/*
 * Wraps System.currentTimeMillis as a () -> Long function value for wall-clock milliseconds.
 */
package mms.staging

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
