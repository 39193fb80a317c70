package app.messaging3

/** Only a private blob backs the lease: the release deletes that blob and nothing else. */
object NeedsBlobOnlyRelease : ReleaseDecision
