/*
 * Resumes NewConversationActivity.attachSharedImage. invokeSuspend stores the delivered value in
 * result, sets the sign bit of label, and calls the method again with null arguments and this
 * continuation.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class ContactSearchContinuation extends ContinuationImpl {
	public int label;
	public final NewConversationActivity activity;
	public Object result;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.attachSharedImage(null, null, null, this);
	}

	public ContactSearchContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
