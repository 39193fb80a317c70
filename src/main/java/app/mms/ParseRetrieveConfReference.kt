package app.mms

import app.mms4.MmsUtils

class ParseRetrieveConfReference(private val parser: MmsUtils) {
    /**
     * Returns a bound reference, so every call goes through this parser instance.
     */
    fun toReference() = parser::parseRetrieveConf
}
