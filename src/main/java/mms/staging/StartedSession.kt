/*
 * Wraps a RecorderSession, printed as Started(session=...).
 */
package mms.staging

internal data class StartedSession(
    val session: RecorderSession,
) {
    override fun toString(): String = "Started(session=$session)"
}
