package app.draft

/**
 * Recovery command that carries the conflict (revision or state) the rejection is based on.
 */
data class Rejected(
    val reason: ConflictMarker,
) : RecoveryCommand
