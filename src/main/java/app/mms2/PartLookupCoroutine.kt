package app.mms2

import kotlinx.coroutines.sync.withLock

/** Looks up one message header under the lookup lock and loads it together with its addresses. */
internal suspend fun MmsProviderStore.lookUpPart(
    id: Long
): Result<MmsPart, MmsPartLookupError>? =
    lookupLock.withLock {
        // A missing header yields null. The header query and address load share one hold of
        // lookupLock.
        queryMessageHeader(id)?.let { header ->
            loadRetrievedMessage(
                header = header,
                addresses = loadAddresses(header.messageId)
            )
        }
    }
