package app.messaging

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R
import androidx.viewbinding.ViewBindings

/**
 * A group of unrelated pieces chosen by [kind]: with four views it is a view binding (kind 3: the
 * settings screen shell of [inflateBinding]; 4: the appearance content; 5: a search result row).
 */
class MessagingHelper(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val kind: Int,
) {
    val first: Any? get() = primary
    val second: Any? get() = secondary
    val third: Any? get() = tertiary
    val fourth: Any? get() = quaternary

    companion object {
        /**
         * The shell that the settings screens share: a root column, a toolbar holding the title
         * and the container that each screen fills with its own content.
         */
        fun inflateBinding(inflater: LayoutInflater): MessagingHelper {
            val root = inflater.inflate(R.layout.activity_settings_page, null, false)
            var missingId = R.id.settings_container
            val container = ViewBindings.findChildViewById<FrameLayout>(root, R.id.settings_container)
            if (container != null) {
                missingId = R.id.settings_toolbar
                val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(root, R.id.settings_toolbar)
                if (toolbar != null) {
                    missingId = R.id.settings_toolbar_title
                    val title = ViewBindings.findChildViewById<TextView>(root, R.id.settings_toolbar_title)
                    if (title != null) {
                        return MessagingHelper(root as LinearLayout, container, toolbar, title, 3)
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
        }
    }
}
