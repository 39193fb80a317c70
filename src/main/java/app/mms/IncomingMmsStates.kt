/*
 * Groups incoming MMS states into reusable sets and adds two helpers that check an operation. The
 * sets sort states by phase: protocol response, dispatched or later, and active download work.
 * transitionError builds a rejection that names the operation's current state and the outcome
 * class that was tried. isUnknownToken treats a null responseLocator as a non-match, so only two
 * tokens can then match.
 */
package app.mms

internal object IncomingMmsStates {
    /**
     * Holds the four in-flight protocol response states and excludes both retryable failure and
     * COMPLETE.
     */
    val protocolResponseStates = setOf(
        IncomingMmsState.PROTOCOL_RESPONSE_PENDING,
        IncomingMmsState.PROTOCOL_RESPONSE_PREPARED,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
    )

    /**
     * Adds retryable failure and COMPLETE, which gives six distinct states.
     */
    val protocolStates = protocolResponseStates +
        setOf(
        IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
        IncomingMmsState.COMPLETE,
        )

    /**
     * Matches protocolStates except that PROTOCOL_RESPONSE_PENDING is left out.
     */
    val dispatchedStates = setOf(
        IncomingMmsState.PROTOCOL_RESPONSE_PREPARED,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
        IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
        IncomingMmsState.COMPLETE,
    )
    val activeStates = setOf(
        IncomingMmsState.PREPARED,
        IncomingMmsState.CALLBACK_REGISTERED,
        IncomingMmsState.DOWNLOAD_DISPATCHING,
        IncomingMmsState.DOWNLOAD_DISPATCHED,
        IncomingMmsState.RETRIEVE_PROCESSING,
    )

    fun transitionError(
        operation: MmsOperation,
        event: RevisionBoundOutcome,
    ): Rejected2 {
        // Falls back to "unknown" when Kotlin has no simple name for the class, as with an
        // anonymous object.
        val attempted = event::class.simpleName ?: "unknown"
        return Rejected2(InvalidState(operation.state, attempted))
    }

    // True when the token matches none of the operation's own, content or response tokens.
    fun isUnknownToken(
        operation: MmsOperation,
        token: String,
    ): Boolean = token != operation.token &&
        token != operation.contentLocation.token.value &&
        token != operation.responseLocator?.token?.value
}
