package app.composer.image;

import java.util.LinkedHashMap;

public final class StoreRecordContinuation extends W4.c_2 {
   public StoreAccessor accessor;
   public Object value;
   public int label;
   public LinkedHashMap records;
   public JournalEntry entry;
   public final ImageLeaseStore store;

   public StoreRecordContinuation(ImageLeaseStore store, W4.c_2 continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // Marks a resumption through label's sign bit. finishLease continues from the saved
      // accessor, records and entry.
      return ImageLeaseStore.finishLease(this.store, null, null, this);
   }
}
