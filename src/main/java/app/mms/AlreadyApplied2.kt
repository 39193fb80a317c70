/*
 * Holds one IncomingMmsOperation; toString prints it as AlreadyApplied, without the numeric
 * suffix.
 */
package app.mms

internal data class AlreadyApplied2(val operation: IncomingMmsOperation) {
    override fun toString(): String = "AlreadyApplied(operation=$operation)"
}
