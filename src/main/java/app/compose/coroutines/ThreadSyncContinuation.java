package app.compose.coroutines;

import com.lannerix.jennamessages.compose.NewConversationActivity;

/**
 * Resumes the static openConversation, passing the activity explicitly with thread id 0 and null.
 * The value is stored in input.
 */
public final class ThreadSyncContinuation extends coroutines.CoroutineContextElement {
	public final NewConversationActivity activity;
	public int label;
	public Object input;
	public QueryResult threadId;
	public long rawThreadId;

	@Override
	public Object invokeSuspend(Object param) {
		this.input = param;
		this.label |= Integer.MIN_VALUE;
		return NewConversationActivity.openConversation(this.activity, 0L, null, this);
	}

	public ThreadSyncContinuation(NewConversationActivity activity, coroutines.CoroutineContextElement completion) {
		super(completion);
		this.activity = activity;
	}
}
