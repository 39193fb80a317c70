package app.messaging3

import app.composer.image.StoreAccessor

/** The draft now holds the image: [state] is its lease state, [image] the composer's image request. */
internal data class AdoptedImageResult(
    val state: StoreAccessor,
    val image: ConversationItem,
) : IntentState
