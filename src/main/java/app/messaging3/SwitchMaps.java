/*
 * Builds lookup tables from enum ordinal to switch case number once, when the class first loads.
 * Three of them are published as static fields, for SelectionMode, ProgressState and
 * CompletionState. Each table is sized from values().length and filled with case numbers counting
 * up from 1 in ordinal order. Slots that are never set keep the array default 0.
 */
package app.messaging3;

// Ordinal lookup tables for switches over enums.
public abstract class SwitchMaps {
   /**
    * Indexed by SelectionMode.ordinal(). Entries are 1 to 4 for ordinals 0 to 3, and 0 elsewhere.
    */
   public static final int[] $SwitchMap$app$messaging3$SelectionMode;
   /**
    * Indexed by ProgressState.ordinal(). Entries are 1 to 5 for ordinals 0 to 4.
    */
   public static final int[] $SwitchMap$app$messaging3$ProgressState;
   /**
    * Indexed by CompletionState.ordinal(). Entries are 1 to 4 for ordinals 0 to 3.
    */
   public static final int[] $SwitchMap$app$messaging3$CompletionState;

   static {
      // Four SelectionMode slots are filled, from ordinal 0 to case 1 through ordinal 3 to case 4.
      // The enum needs at least four constants, because a shorter array throws
      // ArrayIndexOutOfBoundsException and no catch here handles it.
      int[] selectionModes = new int[SelectionMode.values().length];
      // The slot for ordinal 0 is written without reading a constant first.
      try {
         selectionModes[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      // The field read inside each try fails with NoSuchFieldError when the enum lacks that
      // constant at run time. The catch then leaves the slot at 0, and building continues.
      try {
         SelectionMode ignored = SelectionMode.SINGLE;
         selectionModes[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         SelectionMode ignored = SelectionMode.SINGLE;
         selectionModes[2] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         SelectionMode ignored = SelectionMode.SINGLE;
         selectionModes[3] = 4;
      } catch (NoSuchFieldError e) {
      }
      int[] sendStatuses = new int[SendStatus.values().length];
      try {
         sendStatuses[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[2] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[3] = 4;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[4] = 5;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[5] = 6;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[6] = 7;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[7] = 8;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[8] = 9;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[9] = 10;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[10] = 11;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[11] = 12;
      } catch (NoSuchFieldError e) {
      }
      try {
         SendStatus ignored = SendStatus.SENDING;
         sendStatuses[12] = 13;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$messaging3$SelectionMode = selectionModes;
      // ProgressState gets five slots, so ordinal 4 maps to case 5, and this table needs at least
      // five constants.
      int[] progressStates = new int[ProgressState.values().length];
      try {
         progressStates[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         ProgressState ignored = ProgressState.PENDING;
         progressStates[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         ProgressState ignored = ProgressState.PENDING;
         progressStates[2] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         ProgressState ignored = ProgressState.PENDING;
         progressStates[3] = 4;
      } catch (NoSuchFieldError e) {
      }
      try {
         ProgressState ignored = ProgressState.PENDING;
         progressStates[4] = 5;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$messaging3$ProgressState = progressStates;
      // CompletionState fills ordinals 0 to 3 with cases 1 to 4, so ordinal 2 gives case 3.
      int[] completionStates = new int[CompletionState.values().length];
      try {
         completionStates[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         CompletionState ignored = CompletionState.PARTIAL;
         completionStates[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         CompletionState ignored = CompletionState.PARTIAL;
         completionStates[2] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         CompletionState ignored = CompletionState.PARTIAL;
         completionStates[3] = 4;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$messaging3$CompletionState = completionStates;
      int[] directions = new int[MessageDirection.values().length];
      try {
         directions[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         MessageDirection ignored = MessageDirection.INCOMING;
         directions[1] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         MessageDirection ignored = MessageDirection.INCOMING;
         directions[2] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
