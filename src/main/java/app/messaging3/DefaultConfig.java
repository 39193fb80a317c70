package app.messaging3;

public final class DefaultConfig {
   public static final DefaultConfig INSTANCE = new DefaultConfig();
   /**
    * One shared ConfigValues instance, built once when this class loads.
    */
   public static final ConfigValues DEFAULT_CONFIG = new ConfigValues(12, 0.75F, true);
}
