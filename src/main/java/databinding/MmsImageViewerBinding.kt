/*
 * Inflates the MMS image viewer layout and keeps its root, toolbar and image view for the screen
 * to use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R

/** View binding of R.layout.activity_mms_image_viewer. */
class MmsImageViewerBinding(
    val root: View,
    val toolbar: MaterialToolbar,
    val imageView: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MmsImageViewerBinding {
            // With no parent and attachToRoot false, the tree stays detached until the caller sets
            // it as content.
            val root = inflater.inflate(R.layout.activity_mms_image_viewer, null, false)
            return MmsImageViewerBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.image_view))
        }
    }
}
