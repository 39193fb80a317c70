package app.draft

import mms.staging.OperationToken

/**
 * Suspending step that builds the staged PDU from an operation token's value
 * and hands it to the outgoing bridge.
 */
internal val OutgoingMmsProcessor.runOutgoingState: suspend (OperationToken) -> Any?
    get() = { token ->
        outgoingBridge.createStagedPdu(buildStagedPdu(token.value))
    }
