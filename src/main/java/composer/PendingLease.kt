package composer

import app.composer.image.ProviderPending

/** A composer image lease whose removal is under way (the store's Removing state). */
internal typealias PendingLease = ProviderPending
