package app.conversation;

import app.mms2.CanonicalThreadBinding;
import app.result.Failure;
import app.result.Success;
import app.result.Unavailable;

import l4.u0;

import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Maps a recipient set to a telephony thread id: Success with the id, Failure with the cause, or
 * Unavailable.
 */
public final class ResolveThreadIdAction extends W4.i implements f5.p_2 {
    public final ThreadRepository this$0;
    public final Set value;

    public ResolveThreadIdAction(ThreadRepository threadRepository, Set set, U4.d_2 completion) {
        super(2, completion);
        this.this$0 = threadRepository;
        this.value = set;
    }

    @Override
    public final U4.d_2 create(Object obj, U4.d_2 completion) {
        return new ResolveThreadIdAction(this.this$0, this.value, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveThreadIdAction) create((q5.D_2) obj, (U4.d_2) obj2)).invokeSuspend(Q4.y_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Set set = this.value;
        V4.a_2 coroutine_suspend = V4.a_2.COROUTINE_SUSPENDED;
        u0.y0(obj);
        ThreadRepository threadRepository = this.this$0;
        boolean permitted = threadRepository.hasReadSmsPermission();
        Object ignored = Unavailable.INSTANCE;
        // Without SMS read permission, returns Unavailable before querying the provider.
        if (!permitted) {
            return ignored;
        }
        try {
            q5.F_2.l(getContext());
            CanonicalThreadBinding binding = threadRepository.telephonyHelper.resolveThread(set);
            q5.F_2.l(getContext());
            // Fewer recipients than requested means distinct recipients were merged.
            if (binding.recipients.size() != set.size()) {
                return new Failure(new IllegalStateException("The telephony provider collapsed the requested recipient set"));
            }
            long threadId = binding.threadId;
            Long resolvedId = threadId;
            return new Success(resolvedId);
        } catch (CancellationException e) {
            throw e;
        } catch (SecurityException ignored2) {
        } catch (Exception exception) {
            // Any other exception becomes a Failure carrying it.
            ignored = new Failure(exception);
        }
        return ignored;
    }
}
