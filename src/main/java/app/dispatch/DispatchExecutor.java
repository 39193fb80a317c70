/*
 * Adapts several kinds of target to Executor, and on each execute the integer kind decides how the
 * Runnable is handed over. Kind 0 posts to a zzg built from a Looper. Kind 1 enqueues on the
 * TaskQueue of a TokenEncoder's persistence after Persistence.checkQueue. Kind 2 posts to a zau,
 * and kind 3 posts to the Handler in a MessagingHelper's tertiary field. Any other kind wraps the
 * runnable in b0_2 and runs it on an ExecutorService. Kind and target are fixed at construction,
 * and a target whose type does not match its kind fails its cast at execute.
 */
package app.dispatch;

import app.messaging.MessagingHelper;

import android.os.Handler;
import android.os.Looper;

import core.Persistence;
import core.TaskQueue;
import core.TokenEncoder;

import com.google.android.gms.internal.common.zzg;
import com.google.android.gms.internal.base.zau;
import com.google.common.util.concurrent.b0_2;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class DispatchExecutor implements Executor {
    public final int kind;
    public final Object target;

    /**
     * The caller must pair kind with a matching target type; any kind other than 0 to 3 needs an
     * ExecutorService target.
     */
    public DispatchExecutor(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public DispatchExecutor(Looper looper) {
        this.kind = 0;
        this.target = new zzg(looper);
    }

    public DispatchExecutor(TokenEncoder tokenEncoder) {
        this.kind = 1;
        Objects.requireNonNull(tokenEncoder);
        this.target = tokenEncoder;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((zzg) this.target).post(runnable);
                return;
            case 1:
                // The queue is looked up on every call rather than cached, and the encoder's
                // persistence field must hold a Persistence.
                TaskQueue queue = ((Persistence) ((TokenEncoder) this.target).persistence).queue;
                Persistence.checkQueue(queue);
                queue.enqueue(runnable);
                return;
            case 2:
                ((zau) this.target).post(runnable);
                return;
            case 3:
                ((Handler) ((MessagingHelper) this.target).tertiary).post(runnable);
                return;
            default:
                b0_2 task = new b0_2(runnable, 2);
                ((ExecutorService) this.target).execute(task);
                return;
        }
    }
}
