package app.messaging3;

/**
 * Locates one conversation entry by its message, count, index and offset.
 */
public interface ConversationItem {
   ComposerTarget getMessage();

   int getCount();

   int getIndex();

   int getOffset();
}
