/*
 * A vertical LinearLayoutManager whose onMeasure sizes the RecyclerView straight from the measure
 * specs instead of from its items.
 */
package com.zenvera.gspathfinder.customview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        // The list is always vertical and never reversed.
        super(context, VERTICAL, false);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // getSize ignores the spec mode. An AT_MOST height of 600 therefore yields 600 even when
        // the items would need less.
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        int maxHeight = height / 3;

        // The view takes the full spec size whatever its content. For example, a 1080 by 900 spec
        // is measured as 1080 by 900.
        setMeasuredDimension(width, height);
    }
}
