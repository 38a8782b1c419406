/*
 * Notifies the history adapter of an insert at the last index of historyItems; for example, a size
 * of 26 notifies position 25.
 */
package app.map;

public class NotifyLastInsertedRunnable implements Runnable {
    public final HistoryAdapterCallback caller;

    public NotifyLastInsertedRunnable(HistoryAdapterCallback caller) {
        this.caller = caller;
    }

    @Override
    public void run() {
        caller.fragment.adapter.notifyItemInserted(caller.fragment.historyItems.size() - 1);
    }
}
