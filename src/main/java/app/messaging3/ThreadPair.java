package app.messaging3;

/**
 * Plain pair of two references, stored as given without null checks.
 */
public final class ThreadPair {
    public final ThreadEntry first;
    public final HasDraft second;

    public ThreadPair(ThreadEntry first, HasDraft second) {
        this.first = first;
        this.second = second;
    }
}
