/*
 * Holds the title, first address and group flag derived for a thread's notification.
 */
package app.notification.helpers

data class MmsNotificationThreadPresentation(
    val conversationTitle: String?,
    val composerAddress: String?,
    val isGroup: Boolean,
)
