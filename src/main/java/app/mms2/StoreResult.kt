package app.mms2

/** Whether SubscriptionPrefs' write of the incomplete-thread sets was stored. */
enum class StoreResult {
    STORED,
    STORAGE_FAILED,
}
