package callbacks

import mms.staging.FailureCause
import mms.staging.LoadResult2

/** The callback mailbox's storage cannot be read now. */
object CallbackStoreUnavailable : LoadResult2

/** Reading the callback mailbox failed. */
data class CallbackStoreFailure(val cause: FailureCause) : LoadResult2
