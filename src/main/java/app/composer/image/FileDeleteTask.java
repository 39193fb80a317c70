package app.composer.image;

import java.io.File;
import java.util.concurrent.CancellationException;

public final class FileDeleteTask extends W4.i implements f5.p_2 {
   public final LeaseReleaser releaser;
   public final ComposerImageToken token;

   public FileDeleteTask(LeaseReleaser releaser, ComposerImageToken token, U4.d_2 continuation) {
      this.releaser = releaser;
      this.token = token;
      super(2, continuation);
   }

   @Override
   public final U4.d_2 create(Object value, U4.d_2 completion) {
      return new FileDeleteTask(this.releaser, this.token, completion);
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return ((FileDeleteTask)this.create(p1, (U4.d_2) p2)).invokeSuspend(Q4.y_2.a);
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
         // Holds the same static lock as FileLookupTask, so a delete and a lookup never
         // interleave.
         synchronized (lock) {
            File directory = releaser.directory;
            // A missing directory or a missing file reports removed=false rather than NothingDone.
            if (!directory.exists()) {
               return new DeletedResult(false);
            }
            // Only a regular file inside an existing directory is deleted.
            if (directory.isDirectory()) {
               File file = releaser.fileFor(token);
               if (!file.exists()) {
                  return new DeletedResult(false);
               }
               // NothingDone covers a non-directory path, a non-regular file and a failed delete.
               if (file.isFile() && file.delete()) {
                  return new DeletedResult(true);
               }
            }
            return NothingDone.INSTANCE;
         }
      } catch (CancellationException e) {
         throw e;
      } catch (Exception e) {
         return NothingDone.INSTANCE;
      }
   }
}
