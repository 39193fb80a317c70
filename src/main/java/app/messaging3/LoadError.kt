package app.messaging3

/** Why the composer image could not be loaded or reconciled. */
enum class LoadError { LEASE_MISSING, DRAFT_OWNERSHIP_BLOCKED }
