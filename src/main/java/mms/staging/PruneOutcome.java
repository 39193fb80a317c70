package mms.staging;

/**
 * Result type for a prune. It declares no members.
 */
public interface PruneOutcome {
}
