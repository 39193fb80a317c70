package app.service;

/**
 * Source of instances of T; ScopedProvider caches the first one it gets.
 */
public interface Provider<T> {
  /**
   * Returns an instance of {@code T}.
   */
  T get();
}
