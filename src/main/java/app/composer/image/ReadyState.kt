package app.composer.image

import java.util.LinkedHashMap

/**
 * LinkedHashMap keeps insertion order, so iteration and toString follow it.
 */
internal data class ReadyState(
    val entries: LinkedHashMap<SendRequestState, RetrySummary>,
) : StoreState {
    override fun toString() = "Ready(entries=$entries)"
}
