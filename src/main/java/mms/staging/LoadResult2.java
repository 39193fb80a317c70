package mms.staging;

/**
 * Load result type. It declares no members.
 */
public interface LoadResult2 {
}
