package app.dependency

/** The subscriber a [Dependency] may hold. */
interface Provider
