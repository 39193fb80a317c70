/*
 * Pairs a composer target with the image lease owner key and image token that belong to it.
 */
package app.messaging3

import app.composer.image.LeaseOwnerKey as ComposerImageLeaseOwnerKey
import app.composer.image.ComposerImageToken
import app.messaging3.ComposerTarget as ComposerGroupMmsTarget

data class Authority(
    val target: ComposerGroupMmsTarget,
    val sourceOwnerKey: ComposerImageLeaseOwnerKey,
    val imageToken: ComposerImageToken,
)
