/*
 * Empty interface; CapacityExceededLeases implements it as a tag.
 */
package app.composer.image;

public interface BlobState {
}
