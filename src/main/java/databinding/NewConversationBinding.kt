/*
 * Inflates the new-conversation layout, whose root must be a LinearLayout, and looks up every view
 * the screen binds while the binding is built. The private constructor leaves inflate as the only
 * way in, so each field is filled from a freshly inflated tree.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lannerix.jennamessages.R

/** The views of the new-conversation screen (layout activity_new_conversation) that its code binds. */
class NewConversationBinding private constructor(val root: LinearLayout) {
    /**
     * Fields initialize in declaration order from root; each has a non-null type, so an id absent
     * from the layout throws while the binding is constructed.
     */
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val recipientLayout: TextInputLayout = root.findViewById(R.id.recipient_layout)
    val recipientInput: TextInputEditText = root.findViewById(R.id.recipient_input)
    val selectionChips: ChipGroup = root.findViewById(R.id.selection_chips)
    val permissionCard: LinearLayout = root.findViewById(R.id.contacts_permission_card)
    val permissionButton: MaterialButton = root.findViewById(R.id.contacts_permission_button)
    val progress: ProgressBar = root.findViewById(R.id.contacts_progress)
    val emptyText: TextView = root.findViewById(R.id.contacts_empty)
    val recipientList: RecyclerView = root.findViewById(R.id.recipient_list)
    val attachButton: MaterialButton = root.findViewById(R.id.attach_shared_image_button)
    val nextButton: MaterialButton = root.findViewById(R.id.start_conversation_button)

    companion object {
        // The cast throws ClassCastException if the layout's root view is not a LinearLayout.
        fun inflate(inflater: LayoutInflater): NewConversationBinding =
            NewConversationBinding(inflater.inflate(R.layout.activity_new_conversation, null, false) as LinearLayout)
    }
}
