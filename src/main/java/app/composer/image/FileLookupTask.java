package app.composer.image;

import java.util.concurrent.CancellationException;

public final class FileLookupTask extends W4.i implements f5.p_2 {
   public final LeaseReleaser releaser;
   public final ComposerImageToken token;

   public FileLookupTask(LeaseReleaser releaser, ComposerImageToken token, U4.d_2 continuation) {
      this.releaser = releaser;
      this.token = token;
      super(2, continuation);
   }

   @Override
   public final U4.d_2 create(Object value, U4.d_2 completion) {
      return new FileLookupTask(this.releaser, this.token, completion);
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return ((FileLookupTask)this.create(p1, (U4.d_2) p2)).invokeSuspend(Q4.y_2.a);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      V4.a_2 suspended = V4.a_2.COROUTINE_SUSPENDED;
      l4.u0.y0($result);
      q5.F_2.l(this.getContext());

      try {
         Object lock = LeaseReleaser.lock;
         LeaseReleaser releaser = this.releaser;
         ComposerImageToken token = this.token;
         ReleaseResult result;
         // The lookup runs under the lock shared with FileDeleteTask, so it never sees a delete
         // half done.
         synchronized (lock) {
            result = releaser.fileForUnlocked(token);
         }
         return result;
      } catch (CancellationException e) {
         throw e;
      } catch (Exception e) {
         return NoopResult.INSTANCE;
      }
   }
}
