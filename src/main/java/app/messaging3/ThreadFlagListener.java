/*
 * Forwards playback progress to an audio message holder, but only while that holder's last played
 * id equals the thread id captured here.
 */
package app.messaging3;

public final class ThreadFlagListener implements kotlin.jvm.functions.Function3 {
   public final AudioMessageViewHolder thread;
   public final long threadId;

   public ThreadFlagListener(AudioMessageViewHolder thread, long threadId) {
      this.thread = thread;
      this.threadId = threadId;
   }

   @Override
   public final Object invoke(Object first, Object second, Object third) {
      // The three arguments are unboxed as position, duration and playing flag, so a null throws
      // NullPointerException.
      int position = (Integer)first;
      int duration = (Integer)second;
      boolean playing = (Boolean)third;
      AudioMessageViewHolder holder = this.thread;
      Long lastPlayed = holder.getLastPlayedThreadId();
      if (lastPlayed != null && lastPlayed.longValue() == this.threadId) {
         holder.updateAudioPlayer(position, duration, playing);
      }

      return kotlin.Unit.INSTANCE;
   }
}
