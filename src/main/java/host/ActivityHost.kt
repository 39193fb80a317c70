package host

import android.app.Activity

/**
 * What a workflow reports back to: the activity that hosts it (read as [activity] and as [owner]).
 */
interface ActivityHost {
    val activity: Activity
    val owner: Activity get() = activity
}
