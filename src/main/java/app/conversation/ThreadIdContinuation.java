/*
 * Resume frame for ThreadRepository.loadThread; the threadId field is carried across suspension
 * while the call itself passes 0L, and the result lands in message with value's sign bit set.
 */
package app.conversation;

public final class ThreadIdContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long threadId;
    public final ThreadRepository this$0;
    public Object message;
    public int value;

    public ThreadIdContinuation(ThreadRepository threadRepository, kotlin.coroutines.Continuation<Object> completion) {
        super(completion);
        this.this$0 = threadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.loadThread(0L, this);
    }
}
