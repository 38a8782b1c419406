/*
 * Holds the HistoryFragment, which NotifyLastInsertedRunnable reaches through this callback.
 */
package app.map;

import app.listener.ItemClickListener;

public class HistoryAdapterCallback implements ItemClickListener {
    public final HistoryFragment fragment;

    public HistoryAdapterCallback(HistoryFragment frag) {
        this.fragment = frag;
    }


}
