/*
 * Suspend lambda run with a CoroutineScope receiver: create copies the repository and recipient
 * set into a new instance, and invoke runs it once with Unit as the starting result. The body
 * never suspends; it checks for cancellation before and after the provider call.
 */
package app.conversation;

import app.mms2.CanonicalThreadBinding;
import app.common.result.LoadResult;

import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Maps a recipient set to a telephony thread id: Success with the id, Failure with the cause, or
 * PermissionRequired.
 */
public final class ResolveThreadIdAction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final ThreadRepository this$0;
    public final Set value;

    public ResolveThreadIdAction(ThreadRepository threadRepository, Set set, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.this$0 = threadRepository;
        this.value = set;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ResolveThreadIdAction(this.this$0, this.value, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveThreadIdAction) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Set set = this.value;
        // Rethrows if the coroutine was resumed with a failure instead of a value.
        kotlin.ResultKt.throwOnFailure(obj);
        ThreadRepository threadRepository = this.this$0;
        boolean permitted = threadRepository.hasReadSmsPermission();
        // This result is returned both when permission is missing and when a SecurityException is
        // caught below.
        Object ignored = LoadResult.PermissionRequired.INSTANCE;
        // Without SMS read permission, returns PermissionRequired before querying the provider.
        if (!permitted) {
            return ignored;
        }
        try {
            // ensureActive throws CancellationException once the job is cancelled, so a cancelled
            // caller skips the provider call, and the second check discards its result.
            kotlinx.coroutines.JobKt.ensureActive(getContext());
            CanonicalThreadBinding binding = threadRepository.telephonyHelper.findOrCreateThread(set);
            kotlinx.coroutines.JobKt.ensureActive(getContext());
            // Fewer recipients than requested means distinct recipients were merged.
            if (binding.getRecipients().size() != set.size()) {
                return new LoadResult.Failure(new IllegalStateException("The telephony provider collapsed the requested recipient set"));
            }
            long threadId = binding.getThreadId();
            Long resolvedId = threadId;
            return new LoadResult.Success(resolvedId);
        } catch (CancellationException e) {
            // Cancellation is rethrown ahead of the broader catches so it is never wrapped in
            // Failure and the coroutine ends as cancelled.
            throw e;
        } catch (SecurityException ignored2) {
        } catch (Exception exception) {
            // Any other exception becomes a Failure holding it; a SecurityException skips this and
            // keeps PermissionRequired.
            ignored = new LoadResult.Failure(exception);
        }
        return ignored;
    }
}
