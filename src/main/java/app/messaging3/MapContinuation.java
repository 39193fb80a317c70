package app.messaging3;

import java.util.Iterator;
import java.util.LinkedHashMap;

// Saved state for resuming ConversationRepository.loadThreadStates.
public final class MapContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public LinkedHashMap map;
   public Iterator iterator;
   public int flags;
   public final ConversationRepository host;

   public MapContinuation(ConversationRepository host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit of flags and keeps its low bits. The map and iterator saved here carry
      // progress across resumes.
      this.flags |= Integer.MIN_VALUE;
      return ConversationRepository.loadThreadStates(this.host, null, this);
   }
}
