package app.search

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.card.MaterialCardView
import com.lannerix.jennamessages.ui.ContactPhotoView

/** The views of a conversation list row. */
class SearchBinding(
    val root: LinearLayout,
    val photo: ContactPhotoView,
    val icon: AppCompatImageView,
    val title: TextView,
    val snippet: TextView,
    val time: TextView,
    val card: MaterialCardView,
)
