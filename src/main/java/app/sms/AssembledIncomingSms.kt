package app.sms

/**
 * An incoming SMS assembled from its parts.
 *
 * @property sentTimestampMillis Epoch millis at which the message was sent.
 * @property serviceCenterAddress Service center address, when present.
 */
data class AssembledIncomingSms(
    val address: String,
    val body: String,
    val sentTimestampMillis: Long,
    val serviceCenterAddress: String?,
)
