package app.contacts.cache

/** A pending refresh of the contact metadata cache; force reloads even when today's snapshot is held. */
internal data class RefreshRequest(val force: Boolean)
