package app.draft

/** Which journal storage step failed. */
enum class FailureKind {
    LOAD,
    WRITE,
    PRUNE,
}
