/*
 * Plain value holder pairing an active key and quarantine id with a reason and an untyped value.
 */
package mms.staging

internal data class DurablePreferenceCorruption(
    val activeKey: String,
    val quarantineId: String,
    val reason: String,
    val opaqueValue: Any?,
)
