package mms.staging;

import android.content.SharedPreferences;

public final class StoredIdentityLookup implements f5.a_2 {
   public final int requestCode;
   public final MmsTransportCallbackIdentity identity;
   public final SharedPrefsCallbackStore store;

   public StoredIdentityLookup(SharedPrefsCallbackStore store, MmsTransportCallbackIdentity identity, int requestCode) {
      super();
      this.store = store;
      this.identity = identity;
      this.requestCode = requestCode;
   }

   @Override
   public final Object invoke() {
      MmsTransportCallbackIdentity identity = this.identity;
      String token = identity.token;
      String key = SharedPrefsCallbackStore.recordKey(token);
      SharedPreferences prefs = this.store.prefs;
      Object result = prefs.getAll().get(key);
      // A missing key is not an error; it returns PersistOutcome.INSTANCE without touching
      // storage.
      if (result == null) {
         result = PersistOutcome.INSTANCE;
      } else {
         String json = null;
         if (result instanceof String) {
            json = (String)result;
         }

         // A non-String value, or JSON for which lookupRecord returns null, leaves this block as a
         // CorruptRecord failure for the requested token.
         resolved: {
            String requestedToken = identity.token;
            if (json != null) {
               ParsedRecord record = SharedPrefsCallbackStore.lookupRecord(json, requestedToken);
               if (record != null) {
                  CallbackKind requestedKind = identity.kind;
                  // Kind is checked before owner, so a record that differs in both reports only
                  // the kind mismatch, stored value first and requested second.
                  if (record.identity().kind != requestedKind) {
                     result = new MismatchFailure(new CallbackOperationMismatch(record.identity().kind, requestedKind));
                     break resolved;
                  }

                  CallbackOwner requestedOwner = identity.owner;
                  if (record.identity().owner != requestedOwner) {
                     result = new MismatchFailure(new CallbackOwnerMismatch(record.identity().owner, requestedOwner));
                     break resolved;
                  }

                  // A record that is not an ExpectedRecord, or that carries another request code,
                  // stays in place and is reported with FailureReason.INSTANCE.
                  if (record instanceof ExpectedRecord && ((ExpectedRecord)record).requestCode == this.requestCode) {
                     // commit writes synchronously and reports success as a boolean; false becomes
                     // a LookupFailure tagged with CallbackOperation.DISCARD.
                     if (prefs.edit().remove(key).commit()) {
                        result = ColumnString.INSTANCE;
                     } else {
                        result = new LookupFailure(new UriPartSource(CallbackOperation.DISCARD));
                     }
                  } else {
                     result = new MismatchFailure(FailureReason.INSTANCE);
                  }
                  break resolved;
               }
            }

            result = new LookupFailure(new CorruptRecord(requestedToken));
         }
      }

      return result;
   }
}
