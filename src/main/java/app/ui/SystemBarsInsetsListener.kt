/*
 * Pads the target for status bar, navigation bar and keyboard insets on top of fixed base values,
 * and reports keyboard visibility to an optional callback.
 */
package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class SystemBarsInsetsListener(
    private val listener: ((Any?) -> Any?)?,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(target: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val keyboardStuff = insets.getInsets(WindowInsetsCompat.Type.ime())

        // Invoked on every dispatch with the keyboard visibility as a Boolean, before padding is
        // set, even when visibility hasn't changed.
        listener?.invoke(
            insets.isVisible(WindowInsetsCompat.Type.ime())
        )
        // The bottom uses the larger of the navigation bar and keyboard heights; for example, 48
        // and 300 give bottom + 300.
        target.setPadding(
            left + navigationBars.left,
            top + statusBars.top,
            right + navigationBars.right,
            bottom + navigationBars.bottom.coerceAtLeast(keyboardStuff.bottom)
        )
        // Insets are returned unconsumed.
        return insets
    }
}
