package app.messaging3;

/**
 * A single accessor that returns the composer target as the draft.
 */
public interface HasDraft {
   ComposerTarget getDraft();
}
