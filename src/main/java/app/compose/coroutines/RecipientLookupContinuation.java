/*
 * Resumes NewConversationActivity.isImageLeaseFree. The delivered value goes into input, not
 * result, and the call passes a null first argument with this continuation. leaseToken holds a
 * ComposerImageToken.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ComposerImageToken;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class RecipientLookupContinuation extends ContinuationImpl {
	public int label;
	public Object input;
	public ComposerImageToken leaseToken;
	public final NewConversationActivity activity;

	@Override
	public Object invokeSuspend(Object param) {
		this.input = param;
		// Only the sign bit changes; the low bits of label are kept.
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.isImageLeaseFree(null, this);
	}

	public RecipientLookupContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
