package app.composer.image;

/**
 * Marker interface with no members, for image write outcomes.
 */
public interface ImageWriteOutcome {
}
