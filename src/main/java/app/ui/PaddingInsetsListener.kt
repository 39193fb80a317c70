/*
 * Pads the target by its base left, right and bottom values plus the navigation bar insets,
 * keeping its current top padding.
 */
package app.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class PaddingInsetsListener(private val left: Int, private val right: Int, private val bottom: Int, private val mode: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(target: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Mode 0 also consumes the navigation bar insets: it returns them as Insets.NONE, so views
        // that receive these insets afterwards see none. Any other mode passes the insets on
        // unchanged.
        when (mode) {
            0 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                // For example, a base bottom of 16 with a 48px navigation bar gives a bottom
                // padding of 64. Padding is rebuilt from the base values on each dispatch, so it
                // doesn't accumulate.
                target.setPadding(
                    left + bars.left,
                    target.paddingTop,
                    right + bars.right,
                    bottom + bars.bottom
                )

                val builder = WindowInsetsCompat.Builder(insets)
                builder.setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                return builder.build()
            }
            else -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

                target.setPadding(
                    left + bars.left,
                    target.paddingTop,
                    right + bars.right,
                    bottom + bars.bottom
                )
                return insets
            }
        }
    }
}
