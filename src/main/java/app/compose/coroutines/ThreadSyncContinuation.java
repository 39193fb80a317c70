/*
 * Resumes the static NewConversationActivity.openConversation, passing the saved activity, 0L and
 * a null argument with this continuation. The delivered value goes into input. threadId and
 * rawThreadId hold a LoadResult and a long.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.common.result.LoadResult;
import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class ThreadSyncContinuation extends ContinuationImpl {
	public final NewConversationActivity activity;
	public int label;
	public Object input;
	public LoadResult threadId;
	public long rawThreadId;

	@Override
	public Object invokeSuspend(Object param) {
		this.input = param;
		this.label |= Integer.MIN_VALUE;
		return NewConversationActivity.openConversation(this.activity, 0L, null, this);
	}

	public ThreadSyncContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
