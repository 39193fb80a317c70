package app.messaging3;

/**
 * A single accessor that returns a ConversationRef as the draft.
 */
public interface HasDraft {
   ConversationRef getDraft();
}
