/*
 * Builds, once when the class loads, a table from enum ordinal to switch case number and publishes
 * the ConversationMode table. Slots that are not set keep the default 0.
 */
package app.messaging3;

// Ordinal lookup tables for switches over enums.
public abstract class EnumSwitchMap {
   public static final int[] $SwitchMap$app$messaging3$ConversationMode;

   static {
      // The table is sized by values().length, so ordinals beyond those written keep 0.
      int[] modes = new int[ConversationMode.values().length];
      try {
         // Each write sits in a try that swallows NoSuchFieldError and leaves the slot at 0.
         modes[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$messaging3$ConversationMode = modes;
      int[] requirements = new int[RequirementState.values().length];
      try {
         requirements[3] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         RequirementState ignored = RequirementState.NOT_REQUIRED;
         requirements[2] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         RequirementState ignored = RequirementState.NOT_REQUIRED;
         requirements[1] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         RequirementState ignored = RequirementState.NOT_REQUIRED;
         requirements[0] = 4;
      } catch (NoSuchFieldError e) {
      }
   }
}
