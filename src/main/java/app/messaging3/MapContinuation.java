/*
 * Lets PruneReport's companion loadThreadStates resume across suspension. It keeps a
 * LinkedHashMap, an iterator and the last result.
 */
package app.messaging3;

import java.util.Iterator;
import java.util.LinkedHashMap;

// Saved state for resuming PruneReport.loadThreadStates.
public final class MapContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object result;
   public int label;
   public LinkedHashMap map;
   public Iterator iterator;
   public int flags;
   public final PruneReport host;

   public MapContinuation(PruneReport host, kotlin.coroutines.Continuation cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit goes on flags and its low bits are kept. The host is passed to the companion
      // method explicitly.
      this.flags |= Integer.MIN_VALUE;
      return PruneReport.Companion.loadThreadStates$jennamessages(this.host, null, this);
   }
}
