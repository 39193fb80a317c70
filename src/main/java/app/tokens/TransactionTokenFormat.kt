package app.tokens

import mms.staging.HexSupport

/** The token of an app-written MMS transaction id: exactly 32 lowercase hex digits. */
object TransactionTokenFormat {
    fun matches(token: String): Boolean = HexSupport.isValid(token)
}
