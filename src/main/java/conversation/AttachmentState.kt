package conversation

/** The composer attachment's state (a ready attachment, or one still awaiting its blob). */
interface AttachmentState
