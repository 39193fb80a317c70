/*
 * Pairs a process-wide ReentrantLock chosen by key with an optional FileLock for the same key.
 */
package app.lock;

import androidx.room.concurrent.FileLock;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class KeyedLock {

    public static final Object GLOBAL_LOCK = new Object();

    public static final LinkedHashMap LOCKS = new LinkedHashMap();
    public final ReentrantLock lock;
    public final FileLock store;

    public KeyedLock(String key, boolean useStore) {

        // One lock per key, shared by all instances.
        ReentrantLock rl;
        // Holding GLOBAL_LOCK makes the get-then-put atomic, so two threads racing on a new key
        // still receive one lock.
        synchronized (GLOBAL_LOCK) {
            rl = (ReentrantLock) LOCKS.get(key);
            if (rl == null) {
                rl = new ReentrantLock();
                LOCKS.put(key, rl);
            }
        }
        this.lock = rl;
        // With useStore false the store field is null, so callers must check it before use.
        this.store = useStore ? new FileLock(key) : null;
    }
}
