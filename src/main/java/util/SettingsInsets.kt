package util

import android.view.View
import androidx.core.view.ViewCompat
import app.ui.PaddingInsetsListener
import app.ui.TopInsetsListener

/** The settings screens' root: padded below the status bar. */
fun View.setUpRootView() {
    ViewCompat.setOnApplyWindowInsetsListener(this, TopInsetsListener(paddingTop))
}

/** The settings screens' content container: padded above and beside the navigation bar. */
fun View.setUpContentContainer() {
    ViewCompat.setOnApplyWindowInsetsListener(this, PaddingInsetsListener(paddingLeft, paddingRight, paddingBottom, 0))
}
