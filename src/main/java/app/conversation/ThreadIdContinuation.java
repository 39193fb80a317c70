package app.conversation;

/**
 * Suspend frame for ThreadRepository.loadThread; threadId is kept across suspension, message holds
 * the resumed result.
 */
public final class ThreadIdContinuation extends W4.c_2 {
    public long threadId;
    public final ThreadRepository this$0;
    public Object message;
    public int value;

    public ThreadIdContinuation(ThreadRepository threadRepository, W4.c_2 completion) {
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
