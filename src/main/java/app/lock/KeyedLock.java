package app.lock;

import app.concurrent.LockObject;
import app.support.CompletionListener;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class KeyedLock {

    public static final LockObject GLOBAL_LOCK = new LockObject(2);

    public static final LinkedHashMap LOCKS = new LinkedHashMap();
    public final ReentrantLock lock;
    public final CompletionListener store;

    /**
     * Instances with the same key share one ReentrantLock; nothing here removes entries, so the
     * map grows with each distinct key.
     */
    public KeyedLock(String key, boolean useStore) {

        // One lock per key, shared by all instances.
        ReentrantLock rl;
        // Lookup and insert happen under GLOBAL_LOCK so two threads cannot create separate locks
        // for one key.
        synchronized (GLOBAL_LOCK) {
            rl = (ReentrantLock) LOCKS.get(key);
            if (rl == null) {
                rl = new ReentrantLock();
                LOCKS.put(key, rl);
            }
        }
        this.lock = rl;
        this.store = useStore ? new CompletionListener(key) : null;
    }
}
