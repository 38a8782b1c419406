/*
 * Looks up places by postal code or by free-text address, limited to the country passed in the
 * "country" extra, and returns the chosen place to the caller. Every edit of the input field
 * starts a GeocodeTask. The task builds a geocode request against the server set in preferences,
 * fetches the JSON over OkHttp off the main thread, and turns each result's viewport into a
 * RouteEndpoints. The list is posted to the main thread through ZipCodeListUpdater. The selected
 * tab picks the kind of search, and tapping a row returns that row's label and corners with
 * RESULT_OK.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.RouteEndpoints;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchZipCodeActivity extends KeyguardBaseActivity {
    public ListView resultList;
    public AddressAdapter addressAdapter;
    /**
     * Replaced in onCreate by the "country" extra and placed into whichever query URL is built, as
     * the country filter.
     */
    public String country = "";
    public TabLayout tabLayout;
    /**
     * 0 means postal-code search and 1 means address search. The tab listener writes it on the UI
     * thread and GeocodeTask reads it when it builds the URL.
     */
    public int tabIndex = 0;
    /**
     * Bound to the main looper so that results posted from doInBackground reach the adapter on the
     * UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search_zipcode);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (getIntent() != null) {
            country = getIntent().getStringExtra("country");
        }

        tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.newTab();

        tab.setText(R.string.zip_code);
        // addTab selects a tab only when the layout was empty, so only this first tab starts
        // selected. The order of adding fixes the indices: 0 is postal code and 1 is address.
        tabLayout.addTab(tab, tabLayout.getTabCount() == 0);

        tab = tabLayout.newTab();
        tab.setText(R.string.address);
        tabLayout.addTab(tab, tabLayout.getTabCount() == 0);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabIndex = tab.getPosition();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        resultList = findViewById(R.id.list);
        addressAdapter = new AddressAdapter();
        resultList.setAdapter(addressAdapter);

        EditText inputText = findViewById(R.id.et_input);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field clears the list and returns before any request is made.
                if(editable.toString().length() == 0){
                    addressAdapter.addresses.clear();
                    addressAdapter.addresses.addAll(new ArrayList<RouteEndpoints>());
                    addressAdapter.notifyDataSetChanged();
                    return;
                }

                try {
                    // A new task is started for each edit; earlier tasks keep running.
                    GeocodeTask task = new GeocodeTask();
                    task.execute(editable.toString());
                } catch(Exception e){
                    e.toString();
                }
            }
        });

        Button cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Backs the result list. `addresses` is public so the clearing path above and the posted
     * updater can change its contents before calling notifyDataSetChanged.
     */
    public class AddressAdapter extends BaseAdapter {

        public ArrayList<RouteEndpoints> addresses;

        public AddressAdapter() {
            this.addresses = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. The click listener is rebound on every call so
         * that a recycled row returns its current item and not one it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);

            RouteEndpoints routeEndpoints = addresses.get(position);
            ((TextView)convertView.findViewById(android.R.id.text1)).setText(routeEndpoints.label);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start point is the viewport's northeast corner and the end point is its
                    // southwest corner. For example, northeast (40.8, -73.9) becomes "east" 40.8
                    // and "north" -73.9.
                    Intent intent = new Intent();
                    intent.putExtra("address", routeEndpoints.label);
                    intent.putExtra("east", routeEndpoints.start.latitude);
                    intent.putExtra("north", routeEndpoints.start.longitude);
                    intent.putExtra("west", routeEndpoints.end.latitude);
                    intent.putExtra("south", routeEndpoints.end.longitude);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            return convertView;
        }
    }

    /**
     * doInBackground returns nothing; its results reach the UI only through the handler post, and
     * onPostExecute is not used.
     */
    public class GeocodeTask extends AsyncTask<String, Integer, Void> {

        public final SearchZipCodeActivity activity = SearchZipCodeActivity.this;
        public OkHttpClient httpClient;

        @Override
        protected Void doInBackground(String... entry) {
            String query;
            try {
                // Percent-encodes the input for the query string. If UTF-8 is not available, the
                // raw text is used instead.
                query = URLEncoder.encode(entry[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                query = entry[0];
            }
            // The "geocoding_server" setting points the lookup at another server, such as a local one.
            String server = preferences.getString("geocoding_server", "https://maps.googleapis.com");
            String zipcodeUrl = server + "/maps/api/geocode/json?components=postal_code:" + query + "|country:" + country + "&key=YOUR_API_KEY";
            // Tab 1 builds an address search with region and country set. Any other tab builds a
            // postal-code component search. For example, tab 0 with input "10001" and country "US"
            // gives components=postal_code:10001|country:US.
            final String urlString = tabIndex == 1 ? server + "/maps/api/geocode/json?address=" + query + "&region=" + country + "&components=country:" + country + "&key=YOUR_API_KEY" : zipcodeUrl;

            httpClient = new OkHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(urlString);
            Request request = builder.build();
            try {
                Call call = httpClient.newCall(request);
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread.
                String responseData = call.execute().body().string();

                JSONObject jsonResult = new JSONObject(responseData);
                JSONArray results = jsonResult.getJSONArray("results");

                int arraySize = results.length();
                final ArrayList<RouteEndpoints> addressList = new ArrayList<>();

                for (int i = 0; i < arraySize; i++) {
                    // Results with one address component or none are skipped. The rest each give
                    // one entry built from the viewport's two corners.
                    if (results.getJSONObject(i).getJSONArray("address_components").length() > 1) {
                        RouteEndpoints routeEndpoints = new RouteEndpoints();
                        JSONObject viewport = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("viewport");
                        JSONObject northeast = viewport.getJSONObject("northeast");
                        JSONObject southwest = viewport.getJSONObject("southwest");
                        final String address = results.getJSONObject(i).getString("formatted_address");
                        final Double north = northeast.getDouble("lat");
                        final Double east = northeast.getDouble("lng");
                        final Double south = southwest.getDouble("lat");
                        final Double west = southwest.getDouble("lng");

                        routeEndpoints.label = address;
                        routeEndpoints.start = new LatLng(north, east);
                        routeEndpoints.end = new LatLng(south, west);
                        addressList.add(routeEndpoints);
                    }
                }

                // The list is posted even when it is empty.
                handler.post(new ZipCodeListUpdater(this, addressList));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (preferences.getBoolean("Cat_Phone", false) && preferences.getBoolean("ptt", true) && (keyCode == 288 || keyCode == 294)) {
            Log.i("XXX", "Long press PTT DOWN");
            Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            intent.putExtra("action", true);
            sendBroadcast(intent);

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
