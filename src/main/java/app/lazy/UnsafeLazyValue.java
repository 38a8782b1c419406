/*
 * Computes and caches one value on the first getValue call, using Kotlin's sentinel to tell "not
 * computed" from a null result. Nothing is locked or volatile, so concurrent first calls may each
 * run the initializer.
 */
package app.lazy;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;

public final class UnsafeLazyValue<T> implements Lazy<T>, Serializable {

	public Function0<? extends T> initializer;

	public Object value;

	public UnsafeLazyValue(Function0<? extends T> initializer) {
		this.initializer = initializer;
		this.value = UNINITIALIZED_VALUE.INSTANCE;
	}

	@Override
	public T getValue() {
		if (this.value == UNINITIALIZED_VALUE.INSTANCE) {
			// A throwing initializer leaves the sentinel in place, so the next call runs it again.
			this.value = ((Function0<T>)this.initializer).invoke();
			this.initializer = null;
		}
		return (T)this.value;
	}

	@Override
	public boolean isInitialized() {
		return this.value != UNINITIALIZED_VALUE.INSTANCE;
	}

	@Override
	public String toString() {
		return this.value != UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
	}

}
