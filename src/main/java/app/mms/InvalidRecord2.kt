package app.mms

/** One field failed validation; [field] names it, [detail] says why. */
data class InvalidRecord2(val field: String, val detail: String) : JournalSink {
    /**
     * Prints as InvalidRecord, without the class name's numeric suffix.
     */
    override fun toString(): String = "InvalidRecord(field=$field, detail=$detail)"
}
