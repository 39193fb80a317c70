/*
 * Reacts to every edit of the composer text. It ties the body to a draft key, bumps the draft
 * version for user edits, and may then send, start a send or show a status. Edits made while
 * suppressTextWatcher or hasSavedState is set change no binding and keep the version. The binding
 * check runs before the rebinding, so it reflects the state the edit started from.
 */
package app.messaging3;

import android.text.Editable;
import android.text.TextWatcher;

import com.lannerix.jennamessages.R;
import com.lannerix.jennamessages.thread.ConversationActivity;

public final class ComposeTextWatcher implements TextWatcher {
   public final ConversationActivity activity;

   public ComposeTextWatcher(ConversationActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void afterTextChanged(Editable s) {
      // A null Editable, or a null string from it, becomes empty text.
      String text = "";
      if (s != null) {
         text = s.toString();
         if (text == null) {
            text = "";
         }
      }

      ConversationActivity activity = this.activity;
      // True when the body is not tied to the current draft key.
      boolean bodyBoundCurrentTarget;
      if (!activity.composerBodyRestoreInvalid && !activity.composerBodyAwaitingFirstTarget) {
         ComposerTarget bodyTarget = activity.composerBodyTarget;
         if (bodyTarget == null || bodyTarget.equals(activity.currentDraftKey)) {
            bodyBoundCurrentTarget = false;
         } else {
            bodyBoundCurrentTarget = true;
         }
      } else {
         bodyBoundCurrentTarget = true;
      }

      if (!activity.suppressTextWatcher && !activity.hasSavedState) {
         activity.composerDraftDirty = true;
         // Clearing the text rebinds the body to the current key and clears both pending flags.
         // Non-empty text binds only when nothing is bound yet, the restore isn't invalid and a
         // key exists.
         if (text.length() == 0) {
            activity.composerBodyTarget = activity.currentDraftKey;
            activity.composerBodyAwaitingFirstTarget = false;
            activity.composerBodyRestoreInvalid = false;
         } else if (activity.composerBodyTarget == null && !activity.composerBodyRestoreInvalid) {
            ComposerTarget draftKey = activity.currentDraftKey;
            if (draftKey != null) {
               activity.composerBodyTarget = draftKey;
               activity.composerBodyAwaitingFirstTarget = false;
            }
         }
      }

      long version = activity.draftVersion;
      boolean attachBlocked = activity.draftAttachBlocked;
      boolean suppressed = activity.suppressTextWatcher;
      TextChange change;
      // A user edit moves to the next generation and unblocks attaching: version 4 gives
      // generation 5 with editRequired false. Otherwise the version and block flag are kept as
      // they were.
      if (!suppressed && !activity.hasSavedState) {
         change = new TextChange(version + 1L, false);
      } else {
         change = new TextChange(version, attachBlocked);
      }

      long generation = change.generation;
      activity.draftVersion = generation;
      activity.draftAttachBlocked = change.editRequired;
      if (!suppressed && !activity.hasSavedState) {
         activity.directMmsEditRequired = false;
      }

      activity.updateControls();
      activity.hideSpinner();
      // An invalid image restore takes precedence and shows its status even for suppressed edits.
      if (activity.composerImageRestoreInvalid) {
         activity.showStatus(R.string.status_outgoing_image_not_queued);
      } else if (!activity.suppressTextWatcher && !activity.hasSavedState) {
         // Emptied text with a stale binding clears the dirty mark and starts a send for the
         // current key. A matching draft instead launches a send tagged with the new generation.
         if (text.length() == 0 && bodyBoundCurrentTarget) {
            activity.composerDraftDirty = false;
            ComposerTarget draftKey = activity.currentDraftKey;
            if (draftKey != null) {
               activity.startSend(draftKey, true);
            }
         } else if (activity.isSameDraft(activity.currentDraftKey)) {
            activity.launchSend(text, generation);
         } else {
            activity.showStatus(R.string.status_reopen_conversation_composer);
         }
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
