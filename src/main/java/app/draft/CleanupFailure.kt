/*
 * A RecoveryFailure holding a list of cleanup detail strings for logging.
 */
package app.draft

internal data class CleanupFailure(val details: List<String>) : RecoveryFailure {
    override fun toString(): String = "Cleanup(details=$details)"
}
