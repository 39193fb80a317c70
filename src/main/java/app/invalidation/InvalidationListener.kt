package app.invalidation

/** Called when the Telephony provider reports a change (ChangeObserver invokes a PruneReport's listener). */
typealias InvalidationListener = () -> Unit
