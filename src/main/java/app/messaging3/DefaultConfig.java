package app.messaging3;

public final class DefaultConfig {
   public static final DefaultConfig INSTANCE = new DefaultConfig();
   /**
    * One shared RecentItemCache instance, built once when this class loads.
    */
   public static final RecentItemCache DEFAULT_CONFIG = new RecentItemCache(12, 0.75F, true);
}
