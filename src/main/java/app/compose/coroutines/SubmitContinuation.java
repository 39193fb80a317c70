/*
 * Resumes NewConversationActivity.tryReleaseImage, which takes only this continuation.
 * invokeSuspend first saves the delivered value in result and sets the sign bit of label.
 * candidate and leaseToken hold an ImageImportFingerprint and a ComposerImageToken.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ComposerImageToken;
import app.composer.image.ImageImportFingerprint;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class SubmitContinuation extends ContinuationImpl {
	public ImageImportFingerprint candidate;
	public int label;
	public ComposerImageToken leaseToken;
	public Object result;
	public final NewConversationActivity activity;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		// result is stored before the call so it is already set when the method runs.
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.tryReleaseImage(this);
	}

	public SubmitContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
