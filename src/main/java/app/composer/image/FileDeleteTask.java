/*
 * Coroutine body that deletes one token's image file while holding LeaseReleaser.LOCK and returns
 * a DeletedResult or NothingDone.INSTANCE. invoke builds a fresh copy through create and runs
 * invokeSuspend on it. FileLookupTask locks the same object, so the two never interleave.
 */
package app.composer.image;

import java.io.File;
import java.util.concurrent.CancellationException;

public final class FileDeleteTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public final LeaseReleaser releaser;
   public final ComposerImageToken token;

   public FileDeleteTask(LeaseReleaser releaser, ComposerImageToken token, kotlin.coroutines.Continuation continuation) {
      super(2, continuation);
      this.releaser = releaser;
      this.token = token;
   }

   @Override
   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      return new FileDeleteTask(this.releaser, this.token, completion);
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return ((FileDeleteTask)this.create(p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      kotlin.ResultKt.throwOnFailure($result);
      // Throws CancellationException before touching the disk if the job is already cancelled.
      kotlinx.coroutines.JobKt.ensureActive(this.getContext());

      try {
         Object lock = LeaseReleaser.LOCK;
         LeaseReleaser releaser = this.releaser;
         ComposerImageToken token = this.token;
         synchronized (lock) {
            File directory = releaser.directory;
            // A missing directory means there is no file to delete, and this is reported as
            // removed=false rather than NothingDone.
            if (!directory.exists()) {
               return new DeletedResult(false);
            }
            // Only a regular file inside an existing directory is deleted.
            if (directory.isDirectory()) {
               File file = releaser.imageFile(token);
               if (!file.exists()) {
                  return new DeletedResult(false);
               }
               if (file.isFile() && file.delete()) {
                  return new DeletedResult(true);
               }
            }
            // Reached when the path is not a directory, the entry is not a regular file, or
            // delete() returns false.
            return NothingDone.INSTANCE;
         }
      } catch (CancellationException e) {
         // Cancellation is rethrown so the coroutine still stops; any other exception becomes
         // NothingDone.
         throw e;
      } catch (Exception e) {
         return NothingDone.INSTANCE;
      }
   }
}
