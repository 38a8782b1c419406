package app.util;

import o.f_2;

/**
 * Pula obiektów z synchronizowanym dostępem.
 *
 * @param <T> Dowolny typ obiektu.
 */
public class SynchronizedPool<T> extends f_2 {
    /**
     * Obiekt do synchronizacji.
     */
    public final Object lock = new Object();

    /**
     * @param maxPoolSize Rozmiar puli przekazywany do klasy bazowej.
     */
    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize, 1);
    }

    @Override
    public boolean a(Object instance) {
        // Both overrides lock the same object, so calls through a and b never run concurrently.
        synchronized (lock) {
            return super.a(instance);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T b() {
        synchronized (lock) {
            return (T) super.b();
        }
    }
}
