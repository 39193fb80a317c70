/*
 * One click listener class serves several views: the kind code picks the action, and target must
 * be of the type that case casts to. The actions include closing the new-conversation screen,
 * clearing a text field, toggling password masking and finishing the image viewer.
 */
package app.compose.coroutines;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannerix.jennamessages.compose.NewConversationActivity;
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity;
import com.google.android.material.datepicker.m_2;

import textfield.ClearTextDelegate;
import textfield.IconDelegate;
import textfield.PasswordToggleDelegate;

public final class ClickHandler implements View.OnClickListener {
	public final int kind;
	public final Object target;

	@Override
	public void onClick(View v) {
		switch (kind) {
			case 0:
				NewConversationActivity activity = (NewConversationActivity) target;
				activity.closeWhenIdle();
				break;
			case 1:
				ClearTextDelegate dialer = (ClearTextDelegate) target;
				EditText preview = dialer.editText;
				// With no EditText attached, the click does nothing, not even a state refresh. A
				// null Editable skips the clearing but still refreshes.
				if (preview != null) {
					Editable editable = preview.getText();
					if (editable != null) {
						editable.clear();
					}
					dialer.refreshState();
				}
				break;
			case 2:
				((IconDelegate) target).handleClick();
				break;
			case 3:
				PasswordToggleDelegate picker = (PasswordToggleDelegate) target;
				TextView emoji = picker.textView;
				if(emoji != null) {
					// The cursor end is read before the transformation changes and restored
					// afterwards, so toggling keeps the caret in place. A negative value means
					// there is no selection, and it is not restored.
					int cursorOffset = emoji.getSelectionEnd();
					TextView current = picker.textView;
					// Masked text becomes plain; any other transformation, including none, becomes
					// masked.
					if(current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
						picker.textView.setTransformationMethod(null);
					}
					else {
						picker.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					if(cursorOffset >= 0) {
						picker.textView.setSelection(cursorOffset);
					}
					picker.refreshState();
				}
				break;
			case 4:
				MmsImageViewerActivity viewer_activity = (MmsImageViewerActivity) target;
				viewer_activity.finish();
				break;
			default:
				m_2 datePicker = (m_2) target;
				datePicker.R();
				throw null;
		}
	}

	public ClickHandler(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}
}
