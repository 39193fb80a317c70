package app.composer.image;

/**
 * Marker interface; the observed size and capacity results implement it.
 */
public interface ImageWriteResult {
}
