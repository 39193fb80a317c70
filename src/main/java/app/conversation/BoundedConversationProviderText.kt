/*
 * Pairs provider text with a flag marking whether its source was cut short.
 */
package app.conversation

internal data class BoundedConversationProviderText(
    val text: String,
    val sourceTruncated: Boolean,
)
