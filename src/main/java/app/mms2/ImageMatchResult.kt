package app.mms2

/** Whether a stored part holds exactly the expected bytes. */
enum class ImageMatchResult {
    MATCH,
    MISMATCH,
}
