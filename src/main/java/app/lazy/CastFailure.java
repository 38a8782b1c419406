/*
 * ClassCastException subclass that only passes its message to the superclass.
 */
package app.lazy;

@SuppressWarnings("serial")
public class CastFailure extends ClassCastException {

	public CastFailure(String message) {
		super(message);
	}

}
