package app.composer.image;

/**
 * Marker interface with no members, for image load results.
 */
public interface ImageLoadResult {
}
