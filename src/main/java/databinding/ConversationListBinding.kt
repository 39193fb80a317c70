package databinding

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup

/** The views of the conversation list layout that the inbox screen binds. */
class ConversationListBinding(
    val chipGroup: ChipGroup,
    val conversationList: RecyclerView,
    val emptyMessage: TextView,
    val failureState: LinearLayout,
    val progress: ProgressBar,
    val retryButton: MaterialButton,
)
