/*
 * A Runnable that replaces the contents of the owning activity's address list with a new zip code
 * list and tells the adapter to redraw.
 */
package com.zenvera.gspathfinder.activity;

import java.util.ArrayList;

public class ZipCodeListUpdater implements Runnable {
    public final SearchZipCodeActivity.GeocodeTask owner;
    public final ArrayList zipCodes;

    public ZipCodeListUpdater(SearchZipCodeActivity.GeocodeTask owner, ArrayList zipCodes) {
        this.owner = owner;
        this.zipCodes = zipCodes;
    }

    @Override
    public void run() {
        SearchZipCodeActivity.AddressAdapter adapter = owner.activity.addressAdapter;
        // Clearing before addAll replaces the list rather than adding to it. notifyDataSetChanged
        // then refreshes the views.
        adapter.addresses.clear();
        adapter.addresses.addAll(zipCodes);
        adapter.notifyDataSetChanged();
    }
}
