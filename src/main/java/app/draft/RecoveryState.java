package app.draft;

/**
 * Implemented by FailedState and SuccessState; LoadPruneAction throws for any other
 * implementation.
 */
public interface RecoveryState {
}
