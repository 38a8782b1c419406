package app.base;

/**
 * The screen behind a BaseAdapter, handed to each row's view holder.
 */
public interface AdapterHost {
}
