package composerimage

import app.composer.image.StoreAccessor

/** A composer image lease as the store journals it: one of the store's lease states. */
internal typealias ComposerImageLease = StoreAccessor
