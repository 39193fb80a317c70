package mms.staging

data class StoredRecord(val record: RecordIndexEntry) {
    /**
     * Prints as "Store", not "StoredRecord"; searches over log text must use that name.
     */
    override fun toString(): String = "Store(record=$record)"
}
