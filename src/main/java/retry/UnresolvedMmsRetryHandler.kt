package retry

import android.app.Activity

/** Retry of an unresolved MMS for [activity]; [kind] selects the retry path. */
class UnresolvedMmsRetryHandler(val activity: Activity, val kind: Int)
