package app.listener;

/**
 * Callback a list adapter holds for its owning screen; the owner's class tells the adapter what to call.
 */
public interface ItemClickListener {
}
