/*
 * Holds an address and its type, and toString uses the name Present.
 */
package app.mms2

internal data class PresentAddress(
    val address: String,
    val type: String
) {
    override fun toString() = "Present(address=$address, type=$type)"
}
