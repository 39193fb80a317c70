package app.messaging3

/** What the composer image gate holds for a target: a [Lease] or a [Marker] without one. */
sealed interface GateState : HasDraft {
    val target: ComposerTarget
}
