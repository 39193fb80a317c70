package app.messaging3

/**
 * A draft holder without a lease; getDraft returns the target.
 */
data class Marker(
    val target: ComposerTarget,
) : HasDraft {
    override fun getDraft() = target
}
