package mms.staging

import java.security.SecureRandom

@JvmInline
value class OperationToken(
    val value: String,
) {
    /**
     * A wrapped token and a raw string passed to describe print identically.
     */
    override fun toString(): String = describe(value)
    companion object {
        fun describe(value: String): String = "MmsOperationToken(value=$value)"

        /** An operation token is 32 lowercase hex digits. */
        fun isValid(value: String): Boolean = HexSupport.isValid(value)

        /** The random source new tokens are drawn from ([TokenCodec.encode]). */
        val codec = SecureRandom()
    }
}
