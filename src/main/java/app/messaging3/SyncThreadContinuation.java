/*
 * Suspension frame for PartList.syncThread. It keeps the committed blob, thread body and
 * repository across suspension points and re-enters syncThread when resumed.
 */
package app.messaging3;

import app.composer.image.BlobCommitted;
import app.composer.image.ProviderBody;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncThreadContinuation extends ContinuationImpl {
   public BlobCommitted draft;
   public int label;
   public Object result;
   public final PartList owner;
   public LeaseContext repository;
   public ProviderBody thread;

   public SyncThreadContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, syncThread ignores its three null placeholders.
      this.label |= 1 << 31;
      return this.owner.syncThread(null, null, null, this);
   }
}
