package imagelease

import app.composer.image.ComposerImageRevision
import app.composer.image.PresentRecord
import app.composer.image.RemovingState

/** A lease whose image is being moved out of (or linked to) a provider record. */
internal typealias ProviderLinked = RemovingState

/** The provider record revision the image is linked to; null while it stands on its staging route. */
internal val RemovingState.providerUri: ComposerImageRevision?
    get() = (source as? PresentRecord)?.revision
