/*
 * Coroutine body that reads a token's record through LeaseReleaser.readRecord while holding
 * LeaseReleaser.LOCK, so it never runs alongside FileDeleteTask's delete. Any failure other than
 * cancellation yields NoopResult.INSTANCE.
 */
package app.composer.image;

import java.util.concurrent.CancellationException;

public final class FileLookupTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public final LeaseReleaser releaser;
   public final ComposerImageToken token;

   public FileLookupTask(LeaseReleaser releaser, ComposerImageToken token, kotlin.coroutines.Continuation continuation) {
      super(2, continuation);
      this.releaser = releaser;
      this.token = token;
   }

   @Override
   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      return new FileLookupTask(this.releaser, this.token, completion);
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      // Each call runs on a new task from create, so state from one run never carries into
      // another.
      return ((FileLookupTask)this.create(p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      kotlin.ResultKt.throwOnFailure($result);
      // Stops with CancellationException if the job was cancelled before the lock is taken.
      kotlinx.coroutines.JobKt.ensureActive(this.getContext());

      try {
         Object lock = LeaseReleaser.LOCK;
         LeaseReleaser releaser = this.releaser;
         ComposerImageToken token = this.token;
         ReleaseResult result;
         synchronized (lock) {
            result = releaser.readRecord(token);
         }
         return result;
      } catch (CancellationException e) {
         throw e;
      } catch (Exception e) {
         return NoopResult.INSTANCE;
      }
   }
}
