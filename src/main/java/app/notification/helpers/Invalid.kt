/*
 * Carries a text reason as the rejected case of ActionResult.
 */
package app.notification.helpers

internal data class Invalid(val reason: String) : ActionResult
