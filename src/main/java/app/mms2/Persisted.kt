/*
 * Records a stored message together with a thread identity that is supplied separately.
 */
package app.mms2

internal data class Persisted(
    val message: MessageRecord,
    val threadIdentity: ThreadIdentity
) : AlreadyOrPersisted
