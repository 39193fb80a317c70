package app.composer.image

/**
 * Marker for provider sources: the staging route or a present provider record.
 */
internal sealed interface ProviderSource
