package mms.staging

/** The staging step a storage or cleanup failure names. */
enum class CleanupOperation {
    READ,
    CREATE_SEND_SOURCE,
    CREATE_DOWNLOAD_DESTINATION,
}
