/*
 * Sets the top padding to the base value plus the status bar height, keeping the other sides and
 * leaving the insets unconsumed.
 */
package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class TopInsetsListener(private val top: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(target: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        // Recomputed from top on each dispatch, so repeated calls don't stack.
        target.setPadding(target.paddingLeft, top + bars.top, target.paddingRight, target.paddingBottom)
        return insets
    }
}
