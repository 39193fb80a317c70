/*
 * Frame for pruneExpired$jennamessages that holds the iterator, reservation and records across a
 * suspension. On resumption it stores the result, marks label with Integer.MIN_VALUE and re-enters
 * with null, 0L and itself.
 */
package app.composer.image;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class StoreSweepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Iterator iterator;
   public Object value;
   public int label;
   public OutgoingReleased reservation;
   public LinkedHashMap records;
   public final ImageLeaseStore store;

   public StoreSweepContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      return this.store.pruneExpired$jennamessages(null, 0L, this);
   }
}
