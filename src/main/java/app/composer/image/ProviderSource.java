package app.composer.image;

/**
 * Marker interface with no members, for provider sources.
 */
public interface ProviderSource {
}
