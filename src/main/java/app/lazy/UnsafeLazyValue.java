package app.lazy;

import function.Initializer;

import java.io.Serializable;

/**
 * No locking: concurrent first calls can each run create, and the last write wins.
 */
public final class UnsafeLazyValue<T> implements LazyValue<T>, Serializable {

	public Initializer<? extends T> initializer;

	public Object value;

	public UnsafeLazyValue(Initializer<? extends T> initializer) {
		this.initializer = initializer;
		this.value = UninitializedValue.INSTANCE;
	}

	@Override
	public T getValue() {
		if (this.value == UninitializedValue.INSTANCE) {
			this.value = ((Initializer<T>)this.initializer).create();
			this.initializer = null;
		}
		return (T)this.value;
	}

	@Override
	public String toString() {
		// Never triggers creation; an unset value prints the fixed text.
		return this.value != UninitializedValue.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
	}

}
