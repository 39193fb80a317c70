package app.composer.image;

/**
 * Marker interface with no members, for lease probes.
 */
public interface LeaseProbe {
}
