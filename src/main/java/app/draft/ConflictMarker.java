/*
 * Marker interface with no members; RevisionConflict implements it.
 */
package app.draft;

public interface ConflictMarker {
}
