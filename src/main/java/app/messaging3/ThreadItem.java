package app.messaging3;

/**
 * Declares no members and only groups types under one name.
 */
public interface ThreadItem {
}
