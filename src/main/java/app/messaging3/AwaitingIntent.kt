package app.messaging3

import app.composer.image.StoreAccessor

/**
 * Intent state that holds a StoreAccessor and no other data.
 */
data class AwaitingIntent(
    val state: StoreAccessor
) : IntentState
