/*
 * Valid send-conf result carrying the parsed callback, printed with the short label Valid.
 */
package mms.staging

data class ValidTransportCallback(val callback: ParsedMmsTransportCallback) : MmsSendConfResult {
    override fun toString(): String = "Valid(callback=$callback)"
}
