/*
 * Display-ready fields for one search hit, where the snippet and timestamp may be absent.
 */
package app.search

data class SmsSearchRowModel(
    val messageId: Long,
    val threadId: Long,
    val address: String,
    val title: String,
    val bodySnippet: String?,
    val timestamp: String?,
    val subscriptionId: Int,
)
