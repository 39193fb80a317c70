/*
 * Marker interface with no members and no behavior of its own.
 */
package app.draft;

public interface RejectionCause {
}
