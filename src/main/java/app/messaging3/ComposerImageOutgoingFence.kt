/*
 * Bundles a target conversation, source lease owner key and image token; equality compares all
 * three.
 */
package app.messaging3

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey

data class ComposerImageOutgoingFence(
    val target: ConversationRef,
    val sourceOwnerKey: LeaseOwnerKey,
    val imageToken: ComposerImageToken,
)
