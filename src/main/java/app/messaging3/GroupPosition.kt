package app.messaging3

/** Where a message stands in a run of grouped neighbours. */
enum class GroupPosition {
    SINGLE,
    FIRST,
    MIDDLE,
    LAST,
}
