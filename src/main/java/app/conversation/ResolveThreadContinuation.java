/*
 * Resume frame for ThreadRepository.loadThreadWithContacts; recipients keeps a
 * ConversationThreadContext across suspension, label receives the result, and the method is
 * re-entered with thread id 0L.
 */
package app.conversation;

public final class ResolveThreadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ConversationThreadContext recipients;
    public final ThreadRepository this$0;
    public Object label;
    public int value;

    public ResolveThreadContinuation(ThreadRepository threadRepository, kotlin.coroutines.Continuation<Object> completion) {
        super(completion);
        this.this$0 = threadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.label = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.loadThreadWithContacts(0L, this);
    }
}
