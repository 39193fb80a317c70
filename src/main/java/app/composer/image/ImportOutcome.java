package app.composer.image;

/**
 * Marker interface with no members, for image import outcomes.
 */
public interface ImportOutcome {
}
