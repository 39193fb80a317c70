package app.messaging3;

public final class ThreadFlagListener implements f5.q_2 {
   public final MessageViewHolder thread;
   public final long threadId;

   public ThreadFlagListener(MessageViewHolder thread, long threadId) {
      this.thread = thread;
      this.threadId = threadId;
   }

   @Override
   public final Object b(Object first, Object second, Object third) {
      int position = (Integer)first;
      int duration = (Integer)second;
      boolean playing = (Boolean)third;
      MessageViewHolder holder = this.thread;
      Long lastPlayed = holder.lastPlayedThreadId;
      // Player updates reach the holder only for the thread it last played. Updates for other
      // threads, or when none was played, are dropped.
      if (lastPlayed != null && lastPlayed.longValue() == this.threadId) {
         holder.updateAudioPlayer(position, duration, playing);
      }

      return Q4.y_2.a;
   }
}
