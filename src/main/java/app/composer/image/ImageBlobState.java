package app.composer.image;

/**
 * Marker interface with no members, for image blob state values.
 */
public interface ImageBlobState {
}
