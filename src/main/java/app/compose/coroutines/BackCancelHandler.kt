package app.compose.coroutines

import I3.f_2
import android.util.Log
import app.ui.AccentActivity
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import q0.O_2

/**
 * Only origin 2, the fragment-manager form, does anything when back is cancelled.
 */
class BackCancelHandler(enabled: Boolean) {
    var enabledChangedCallback: (() -> Unit)? = null
    var origin: Int = 0
    var source: Any? = null
    var enabled: Boolean = enabled
    val callbacks: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()

    /**
     * @param activity the AccentActivity receiving back presses.
     *
     * @param origin selects which kind of owner this handler serves.
     */
    constructor(activity: AccentActivity, origin: Int) : this(true) {
        this.origin = origin
        source = activity
    }

    /**
     * @param fragmentManager The fragment manager that should receive the back event.
     */
    constructor(fragmentManager: O_2) : this(false) {
        // The fragment-manager form always starts disabled and always uses origin 2.
        origin = 2
        source = fragmentManager
    }

    fun handleBackCancelled() {
        // Any other origin ignores the cancel.
        when (origin) {
            2 -> {
                val loggingEnabled = O_2.J(Log.DEBUG)
                val manager = source as O_2
                if (loggingEnabled) {
                    Log.d(
                        /* tag = */ "FragmentManager",
                        /* msg = */ "handleOnBackCancelled. PREDICTIVE_BACK = true " +
                            "fragment manager $manager",
                    )
                }
                if (O_2.J(Log.DEBUG)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition " + manager.h)
                }
                // Rolls back the transition that is in progress, if there is one.
                val transition = manager.h
                // With no transition in progress there is nothing to roll back.
                if (transition != null) {
                    transition.r = false
                    transition.d()
                    val pending = manager.h
                    val committedRunnable = f_2(manager, 16)
                    if (pending.p == null) {
                        pending.p = ArrayList()
                    }
                    pending.p.add(committedRunnable)
                    manager.h.e(false, true)
                    // manager.i is true only while z and D run, and is reset straight after.
                    manager.i = true
                    manager.z(true)
                    manager.D()
                    manager.i = false
                    // Dropping the transition after the rollback means a repeated cancel finds
                    // none and does nothing.
                    manager.h = null
                }
            }
        }
    }

    fun onBackStarted() {}
}
