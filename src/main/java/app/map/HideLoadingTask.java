package app.map;

/**
 * Runs a second after the history list showed its loading row: removes that row and, while HUNTING
 * holds more rows than the list, loads the next page.
 */
public class HideLoadingTask implements Runnable {
    public final HistoryAdapterCallback callback;

    public HideLoadingTask(HistoryAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        HistoryFragment fragment = callback.fragment;
        int last = fragment.historyItems.size() - 1;
        if (last >= 0 && fragment.historyItems.get(last) == null) {
            fragment.historyItems.remove(last);
            fragment.adapter.notifyItemRemoved(last);
        }
        // When every row is loaded the adapter stays in its loading state, so no further loading
        // row is shown.
        if (fragment.historyItems.size() < fragment.historyCount) {
            fragment.new LoadHistoryTask().execute(0);
        }
    }
}
