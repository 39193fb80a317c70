/*
 * Marker interface with no members; implementers need supply nothing.
 */
package app.messaging3;

public interface UiEvent {}
