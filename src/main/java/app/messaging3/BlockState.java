/*
 * Marker interface with no members; BlockedState implements it.
 */
package app.messaging3;

public interface BlockState {}
