package app.composer.image;

/**
 * Marker interface with no members, for what reading a provider image body gave.
 */
public interface PartResult {
}
