/*
 * Provides one shared SharedInstance, created when this class is initialized.
 */
package app.holder;

public final class SharedInstanceHolder implements SharedInstance {

    public static final SharedInstance INSTANCE = new SharedInstanceHolder();
}
