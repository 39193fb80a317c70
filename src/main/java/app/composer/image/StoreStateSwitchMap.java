/*
 * At class load, builds int arrays that a switch can index by enum ordinal to get case numbers 1
 * and 2.
 */
package app.composer.image;

// Ordinal lookup tables for switches over BlobKind and StoreTransitionState.
public abstract class StoreStateSwitchMap {
   /**
    * Sized to BlobKind.values(); ordinal 0 maps to 1, ordinal 1 maps to 2, and any further
    * constant stays 0.
    */
   public static final int[] $EnumSwitchMapping$0;

   static {
      int[] kindMapping = new int[BlobKind.values().length];
      try {
         kindMapping[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         BlobKind kind = BlobKind.PRIVATE_BLOB;
         kindMapping[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      $EnumSwitchMapping$0 = kindMapping;
      int[] stateMapping = new int[StoreTransitionState.values().length];
      try {
         stateMapping[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         StoreTransitionState state = StoreTransitionState.PLANNED;
         stateMapping[1] = 2;
      } catch (NoSuchFieldError e) {
      }
   }
}
