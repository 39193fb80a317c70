package app.search

/** The outcome of an SMS search: the matches, the idle state, or a failure (FailureResult). */
sealed interface SearchResult {
    data object Idle : SearchResult
}

/** The matches of a search, newest first. */
data class SearchMatchesResult(val items: ArrayList<SmsSearchMatch>) : SearchResult

/** Why a search failed. */
sealed interface FailureReason {
    /** The SMS provider answered no cursor. */
    data object ResolverUnavailable : FailureReason

    /** The query was blank. */
    data object EmptySearchQuery : FailureReason
}

/** The SMS columns a search row is checked for. */
enum class SmsRowField { MESSAGE_ID, THREAD_ID, ADDRESS, BODY, TIMESTAMP, READ, SUBSCRIPTION_ID }
