package app.composer.image;

/**
 * Marker interface with no members, for derive results.
 */
public interface DeriveResult {
}
