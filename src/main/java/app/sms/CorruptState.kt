/*
 * A StoreResult case that carries only the affected key as a string.
 */
package app.sms

data class CorruptState(
    val key: String,
) : StoreResult
