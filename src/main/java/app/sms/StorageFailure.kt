/*
 * A StoreResult case that, like CorruptState, carries only a string key.
 */
package app.sms

data class StorageFailure(
    val key: String,
) : StoreResult
