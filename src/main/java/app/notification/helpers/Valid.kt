/*
 * Wraps an accepted conversation action as the valid case of ActionResult.
 */
package app.notification.helpers

internal data class Valid(val action: NotificationConversationAction) : ActionResult
