/*
 * Carries a suspended MessagingHelper.persistDraft call, with fields for state, draft, threadRef
 * and owner travelling alongside the label and last result.
 */
package app.messaging3;

import app.composer.image.ComposerImageToken;
import app.composer.image.ProviderAdopted;
import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.persistDraft.
public final class DraftContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public ComposerState state;
   public ComposerImageToken draft;
   public ProviderAdopted threadRef;
   public ThreadItem owner;
   public final MessagingHelper host;

   public DraftContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting bit 31 keeps the low bits, so label 2 becomes 0x80000002. The call passes only
      // nulls and this object.
      this.label |= Integer.MIN_VALUE;
      return this.host.persistDraft(null, null, null, null, this);
   }
}
