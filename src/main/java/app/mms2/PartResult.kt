package app.mms2

/** A logical child of a promotion manifest, keyed by its signature: [SignedAddress] or [SignedPart]. */
sealed interface PartResult
