package app.ui

import android.view.View
import androidx.core.view.ViewCompat

/**
 * Kind 0: insets can only be requested from an attached view, so [view] requests them once it is
 * attached and the listener removes itself.
 */
class ViewAttachListener(private val view: View, private val kind: Int) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        if (kind == 0) {
            v.removeOnAttachStateChangeListener(this)
            ViewCompat.requestApplyInsets(view)
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
