package app.composer.image;

import java.util.LinkedHashMap;

public final class StoreRecordContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public StoreAccessor accessor;
   public Object value;
   public int label;
   public LinkedHashMap records;
   public JournalEntry entry;
   public final ImageLeaseStore store;

   public StoreRecordContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // Marks a resumption through label's sign bit. reconcile continues from the saved
      // accessor, records and entry.
      return this.store.reconcile$jennamessages(null, null, this);
   }
}
