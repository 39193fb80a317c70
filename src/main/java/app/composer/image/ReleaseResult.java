package app.composer.image;

/**
 * Marker interface with no members; FileLookupTask returns this type.
 */
public interface ReleaseResult {
}
