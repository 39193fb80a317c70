/*
 * Marker type for recovery failures; Unexpected is one implementer.
 */
package app.mms;

public interface RecoveryFailure {
}
