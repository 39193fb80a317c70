package com.lannerix.jennamessages.mms.incoming

import app.mms.data.RetrievalState

/** What the incoming MMS engine's journal says of one message, for its details. */
sealed interface IncomingMmsUiStateResult {
    /** The journal's record for the message breaks its rules. */
    data class InvalidResult(val detail: String) : IncomingMmsUiStateResult

    /** The journal could not be read. */
    data object Failure : IncomingMmsUiStateResult

    /** [holder] is what the engine is doing with the message, null when it holds none. */
    data class Success(val holder: IncomingMmsUiState?, val retrieval: RetrievalState) : IncomingMmsUiStateResult
}

/** Where an incoming MMS stands in the engine. */
sealed interface IncomingMmsUiState

/** Being downloaded now. */
data object Foreground : IncomingMmsUiState

/** Queued: the download starts in the background. */
data object Background : IncomingMmsUiState

/** A download failed; the next attempt runs at [retryAtMillis]. */
data class Timed(val retryAtMillis: Long) : IncomingMmsUiState

/** Retries ran out: the download waits for a manual retry. */
data object Pinned : IncomingMmsUiState

/** Downloaded and stored; the carrier is being told. */
data object Shared : IncomingMmsUiState

/** The notification expired at [expiredAtMillis] (0 when unknown) before the message was downloaded. */
data class Expiration(val expiredAtMillis: Long) : IncomingMmsUiState
