/*
 * Wraps a StoreAccessor as one of the IntentState cases, with no other data.
 */
package app.messaging3

import app.composer.image.StoreAccessor

internal data class AwaitingIntent(
    val state: StoreAccessor
) : IntentState
