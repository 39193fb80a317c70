/*
 * Marker interface with no members; StorageOperation implements it.
 */
package app.draft;

public interface StorageAction {
}
