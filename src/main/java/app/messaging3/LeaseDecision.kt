package app.messaging3

/** The image lease gate's decision on what a release may do with the ticket's image. */
interface LeaseDecision

/** Only the private blob is to be released; the lease work goes on to commit that release. */
object NeedsBlobOnlyRelease : LeaseDecision

/** The lease keeps its authority over the image: nothing is released. */
object PreserveAuthority : LeaseDecision

/** The composer recovers the image under the lease. */
object RecoverAuthority : LeaseDecision
