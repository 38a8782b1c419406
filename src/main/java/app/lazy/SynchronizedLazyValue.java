/*
 * Computes a value on the first getValue call under double-checked locking and caches it. Kotlin's
 * UNINITIALIZED_VALUE sentinel marks "not yet computed", so null is a valid cached result.
 */
package app.lazy;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;

public final class SynchronizedLazyValue<T> implements Lazy<T>, Serializable {

	public Function0<? extends T> initializer;

	/**
	 * Volatile, so the unlocked first read sees a value written by another thread inside the lock.
	 */
	public volatile Object value;

	public final Object lock;

	// the lock argument is ignored; the instance itself is used as the lock
	public SynchronizedLazyValue(Function0<? extends T> initializer, Object lock, int i) {
		this.initializer = initializer;
		this.value = UNINITIALIZED_VALUE.INSTANCE;
		this.lock = this;
	}

	@Override
	public T getValue() {
		Object v = this.value;
		if (v != UNINITIALIZED_VALUE.INSTANCE) {
			return (T)v;
		} else {
			synchronized (this.lock) {
				Object v2 = this.value;
				if (v2 == UNINITIALIZED_VALUE.INSTANCE) {
					// If the initializer throws, value stays the sentinel and the initializer is
					// kept, so the next call tries again; on success the reference is dropped and
					// can be garbage-collected.
					this.value = ((Function0<T>)this.initializer).invoke();
					this.initializer = null;
					return (T)this.value;
				} else {
					return (T)v2;
				}
			}
		}
	}

	@Override
	public boolean isInitialized() {
		return this.value != UNINITIALIZED_VALUE.INSTANCE;
	}

	@Override
	public String toString() {
		return (this.value != UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.");
	}

}
