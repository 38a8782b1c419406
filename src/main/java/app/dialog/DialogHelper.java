package app.dialog;

/**
 * Holds the dialog callback type that DialogCallbackHolder implements.
 */
public final class DialogHelper {
    public interface Callback {
    }
}
