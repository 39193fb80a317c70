/*
 * One received SMS part, whose address and body may both be null.
 */
package app.sms

data class IncomingSmsPart(
    val address: String?,
    val body: String?,
    val sentTimestampMillis: Long,
    val serviceCenterAddress: String?
)
