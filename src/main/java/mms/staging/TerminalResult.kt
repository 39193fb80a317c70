package mms.staging

/**
 * toString prints "Terminal" rather than the class name, which is the same prefix TerminalRecord
 * uses.
 */
internal data class TerminalResult(
    val outcome: MmsTransportCallbackOutcome,
    val acknowledged: Boolean,
) : TerminalOutcome {
    override fun toString(): String = "Terminal(outcome=$outcome, acknowledged=$acknowledged)"
}
