/*
 * Two fixed sets of IncomingMmsState values. DOWNLOAD holds five download-stage states and
 * PROTOCOL_RESPONSE holds four protocol-response states, and each set includes its stage's
 * retryable failure state.
 */
package app.mms;

import java.util.Set;

public abstract class RetryStates {
    /**
     * Kotlin's setOf keeps the listed order when iterating, and a state passed twice would be
     * stored once.
     */
    public static final Set<IncomingMmsState> DOWNLOAD = kotlin.collections.SetsKt.setOf(new IncomingMmsState[]{
        IncomingMmsState.CALLBACK_REGISTERED,
        IncomingMmsState.DOWNLOAD_DISPATCHING,
        IncomingMmsState.DOWNLOAD_DISPATCHED,
        IncomingMmsState.RETRIEVE_PROCESSING,
        IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE
    });
    public static final Set<IncomingMmsState> PROTOCOL_RESPONSE = kotlin.collections.SetsKt.setOf(new IncomingMmsState[]{
        IncomingMmsState.PROTOCOL_RESPONSE_PREPARED,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
        IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE
    });
}
