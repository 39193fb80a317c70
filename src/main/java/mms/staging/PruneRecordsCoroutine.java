package mms.staging;

import app.messaging2.MessageHandler;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class PruneRecordsCoroutine extends W4.i implements f5.p_2 {
   public final MessageHandler store;
   public final Set knownKeys;

   public PruneRecordsCoroutine(MessageHandler store, Set keys, U4.d_2 continuation) {
      super(2, continuation);
      this.store = store;
      this.knownKeys = keys;
   }

   /**
    * Builds a fresh instance that shares the same store and keys and ignores the value argument.
    */
   @Override
   public final U4.d_2 create(Object value, U4.d_2 continuation) {
      return new PruneRecordsCoroutine(this.store, this.knownKeys, continuation);
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return ((PruneRecordsCoroutine) this.create((q5.D_2) p1, (U4.d_2) p2)).invokeSuspend(Q4.y_2.a);
   }

   @Override
   public final Object invokeSuspend(Object value) {
      V4.a_2 coroutineState = V4.a_2.COROUTINE_SUSPENDED;
      l4.u0.y0(value);
      q5.F_2.l(this.getContext());

      try {
         // Lets the checked PruneException be caught below.
         if (false) {
            throw (PruneException) null;
         }
         U4.i completion = this.getContext();
         // The handler's second field must hold an MmsStagingStore; otherwise the cast throws, and
         // that is reported as a storage failure below.
         StagingPruneReport world = ((MmsStagingStore) this.store.second)
            .prune(this.knownKeys, new SimSubscription(1, completion));
         return new ThreadStateHolder(world);
      } catch (CancellationException e) {
         // This is caught ahead of the broad Exception handler so that cancellation is rethrown
         // and never reported as a failure.
         throw e;
      } catch (PruneException pruneException) {
         FailureState failureState = FailureState.PRUNE;
         Exception fileFailure = pruneException.fileFailure;
         Exception grantFailure = pruneException.grantFailure;
         // Both the file failure and the grant failure carried by the exception are kept in the
         // cleanup failure.
         CleanupFailure failure = new CleanupFailure(failureState, fileFailure, grantFailure);
         return new FailedOutcome2(failure);
      } catch (Exception exception) {
         FailureState failureState = FailureState.PRUNE;
         return new FailedOutcome2(new StorageFailure(failureState, exception));
      }
   }
}
