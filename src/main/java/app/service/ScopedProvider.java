/*
 * Memoizes a Binding's result. scope wraps a binding once and returns an existing ScopedProvider
 * unchanged. On first use, get calls the binding under double-checked locking, caches the value
 * and drops the factory.
 */
package app.service;

/**
 * Provides scoped dependencies.
 */
public final class ScopedProvider implements Provider {
  /**
   * Sentinel for a value not yet computed. Because it is a distinct object, null can be cached as
   * a real result.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile Binding factory;

  public volatile Object instance;

  public static ScopedProvider scope(Binding provider) {
    if ((Object) provider instanceof ScopedProvider) {
      return (ScopedProvider) (Object) provider;
    }
    ScopedProvider scoped = new ScopedProvider();
    scoped.instance = UNINITIALIZED;
    scoped.factory = provider;
    return scoped;
  }

  @Override
  public final Object get() {
    Object result = instance;
    // The fast path reads the volatile instance without locking. The second read inside the lock
    // stops two threads from both calling the factory.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          Binding provider = factory;
          result = provider.get();
          Object currentInstance = instance;
          // If provider.get re-entered get on this object and stored a different object, the cycle
          // is reported. Re-entry that stored the same object is accepted.
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + currentInstance
                    + " & "
                    + result
                    + ". This is likely due to a circular dependency.");
          }
          instance = result;
          // Once instance is set, later calls never reach the factory, so dropping it lets it be
          // collected.
          factory = null;
        }
      }
    }
    return result;
  }
}
