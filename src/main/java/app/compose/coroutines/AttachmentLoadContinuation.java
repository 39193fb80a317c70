/*
 * Resumes NewConversationActivity.handleComposerResult. invokeSuspend saves the delivered value in
 * result, flags label, and calls the method again with null arguments and this continuation. The
 * source field holds a SourceState.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.SourceState;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class AttachmentLoadContinuation extends ContinuationImpl {
	public Object result;
	public int label;
	public final NewConversationActivity activity;
	public SourceState source;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		// Only the sign bit is set, so the low bits of label still name the suspension point.
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.handleComposerResult(null, null, this);
	}

	public AttachmentLoadContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
