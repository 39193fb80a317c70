package app.service;

/**
 * Marker interface for a binding.
 *
 * @param <T> type returned by get.
 */
public interface Binding<T> extends Provider<T> {}
