package app.lazy;

import function.Initializer;

import java.io.Serializable;

/**
 * Double-checked locking: value is volatile, so a reader that sees a non-sentinel value also sees
 * the created object fully built.
 */
public final class SynchronizedLazyValue<T> implements LazyValue<T>, Serializable {

	public Initializer<? extends T> initializer;

	public volatile Object value;

	public final Object lock;

	// the lock argument is ignored; the instance itself is used as the lock
	public SynchronizedLazyValue(Initializer<? extends T> initializer, Object lock, int i) {
		this.initializer = initializer;
		this.value = UninitializedValue.INSTANCE;
		this.lock = this;
	}

	@Override
	public T getValue() {
		Object v = this.value;
		if (v != UninitializedValue.INSTANCE) {
			return (T)v;
		} else {
			synchronized (this.lock) {
				Object v2 = this.value;
				if (v2 == UninitializedValue.INSTANCE) {
					this.value = ((Initializer<T>)this.initializer).create();
					// create runs at most once; if it throws, value keeps the sentinel and the
					// next call retries.
					this.initializer = null;
					return (T)this.value;
				} else {
					return (T)v2;
				}
			}
		}
	}

	@Override
	public String toString() {
		return (this.value != UninitializedValue.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.");
	}

}
