package app.compose.coroutines

/** What RecipientSelection.add made of a candidate: Added, AlreadySelected, InvalidAddress or LimitReached. */
internal sealed interface SelectionResult
