/*
 * Marker interface with no members or behavior.
 */
package app.draft;

public interface SyncMarkerC {
}
