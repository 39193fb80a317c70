/*
 * Resumes NewConversationActivity.importComposerImage with null arguments and this continuation,
 * after storing the delivered value in result. The attachment field holds an
 * ImageImportFingerprint.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ImageImportFingerprint;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class DraftSaveContinuation extends ContinuationImpl {
	public final NewConversationActivity activity;
	public int label;
	public Object result;
	public ImageImportFingerprint attachment;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		// The sign bit is set and the low bits are kept, so label still names the point to resume
		// at.
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.importComposerImage(null, null, null, this);
	}

	public DraftSaveContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
