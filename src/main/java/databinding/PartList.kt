package databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lannerix.jennamessages.ui.ContactPhotoView

/** The views of the recipient row (layout 0x7f0c007b) that RecipientAdapter binds. */
class PartList(
    val root: LinearLayout,
    val address: TextView,
    val photo: ContactPhotoView,
    val checkIcon: ImageView,
    val title: TextView,
)
