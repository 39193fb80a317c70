package app.messaging

import android.view.LayoutInflater
import app.composer.image.ImageLeaseStore
import app.draft.RecoveryStore
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R
import androidx.viewbinding.ViewBindings
import java.time.Clock
import java.time.ZoneId
import java.util.Locale

/**
 * A group of unrelated pieces chosen by [kind]: with four views it is a view binding (kind 3: the
 * settings screen shell of [inflateBinding]; 4: the appearance content; 5: a search result row);
 * kind 6 holds what the search list formats message times with: the clock, the zone, the locale
 * and the label for yesterday.
 */
class MessagingHelper(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val kind: Int,
) {
    constructor(yesterdayLabel: String) :
        this(Clock.systemDefaultZone(), ZoneId.systemDefault(), Locale.getDefault(), yesterdayLabel, 6)

    /**
     * Kind 7: the conversation screen's audio session, over the composer image lease store, the
     * callback into the group MMS workflow and the outgoing MMS journal.
     */
    internal constructor(leaseStore: ImageLeaseStore, callback: Any, journal: RecoveryStore) :
        this(leaseStore, callback, journal, null, 7)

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
