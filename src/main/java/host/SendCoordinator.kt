package host

import android.app.Activity

/** The conversation screen's send coordination, bound to its activity. */
class SendCoordinator(val activity: Activity)
