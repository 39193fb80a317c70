package app.mms

data class Rejected2(val reason: JournalSink) {
    /**
     * toString prints Rejected without the 2 suffix, keeping log output readable.
     */
    override fun toString(): String = "Rejected(reason=$reason)"
}
