/*
 * Callback operation outcome holding a prepared protocol response; equality, hash and text defer
 * entirely to that response.
 */
package app.mms

internal class Prepared(val response: PreparedIncomingMmsProtocolResponse) : CallbackOperation {
    override fun toString(): String = "Prepared(" +
        "response=${response})"

    override fun hashCode(): Int {
        return response.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Prepared) return false
        if (response != other.response) return false
        return true
    }
}
