package app.messaging3

/** A failure reason; [StartedWithMarkerState] is one, a ticket started with a marker. */
internal sealed interface FailureReason2
