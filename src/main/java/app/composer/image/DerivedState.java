package app.composer.image;

/**
 * Marker interface with no members, for derived state values.
 */
public interface DerivedState {
}
