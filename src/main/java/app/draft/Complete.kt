/*
 * Final send-progress value carrying the provider outbox id and the resulting delivery status.
 */
package app.draft

internal data class Complete(
    val providerOutboxId: Long,
    val outcome: DeliveryStatus
) : SendProgress
