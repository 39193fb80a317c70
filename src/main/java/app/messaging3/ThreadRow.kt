package app.messaging3

/** One row of the conversation timeline; [key] identifies it across reloads. */
interface ThreadRow {
    val key: String
}
