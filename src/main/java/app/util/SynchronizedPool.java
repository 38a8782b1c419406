package app.util;

import androidx.core.util.Pools;

/**
 * Pula obiektów z synchronizowanym dostępem.
 *
 * @param <T> Dowolny typ obiektu.
 */
public class SynchronizedPool<T> extends Pools.SimplePool<T> {
    /**
     * Obiekt do synchronizacji.
     */
    public final Object lock = new Object();

    /**
     * @param maxPoolSize Rozmiar puli przekazywany do klasy bazowej.
     */
    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(T instance) {
        // Both overrides lock the same object, so calls through release and acquire never run
        // concurrently.
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
