/*
 * NullPointerException subclass that adds nothing and has only the default constructor.
 */
package app.lazy;

@SuppressWarnings("serial")
public class UninitializedNullException extends NullPointerException {}
