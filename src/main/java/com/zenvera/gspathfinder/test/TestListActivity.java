/*
 * Fills a list with TEST_TITLES and, on a tap, starts the activity at the same index in
 * TEST_SCREENS.
 */
package com.zenvera.gspathfinder.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;

/**
 * The drawer's test menu: a plain list whose rows open the reception-rate test and the e-collar
 * send test.
 */
public class TestListActivity extends KeyguardBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to TEST_TITLES: a new test needs an entry in both arrays at the same position, or
     * taps open the wrong screen or run past the end.
     */
    public static final Class<?>[] TEST_SCREENS = {AgingTestActivity.class, ConstSendTestActivity.class};
    public static final String[] TEST_TITLES = {"수신율 테스트", "E-Collar 송수신 테스트"};
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_test_list);
        listView = findViewById(R.id.lv_test);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, TEST_TITLES));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter over TEST_TITLES, so it indexes this array directly.
        startActivity(new Intent(this, TEST_SCREENS[position]));
    }
}
