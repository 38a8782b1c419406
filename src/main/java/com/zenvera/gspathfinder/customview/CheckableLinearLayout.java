/*
 * A LinearLayout that hands its Checkable state to one child view. The child's id comes from the
 * "checkable" XML attribute in a custom namespace.
 */
package com.zenvera.gspathfinder.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    public int checkableId;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        String nameSpace = "http://schemas.android.com/apk/java/com.zenvera.gspathfinder.customview.CheckableLinearLayout";
        // Gives 0 when the layout XML doesn't set the attribute.
        checkableId = attrs.getAttributeResourceValue(nameSpace, "checkable", 0);
    }

    @Override
    public boolean isChecked() {
        // The child is looked up on every call and cast to Checkable, so the referenced view must
        // implement Checkable. If no view is found, the layout reports unchecked.
        Checkable v = (Checkable) findViewById(checkableId);

        if (v == null) {
            return false;
        }

        return v.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable v = (Checkable) findViewById(checkableId);

        // If the child isn't found, the call does nothing, and toggle below behaves the same way.
        if (v == null) {
            return;
        }

        v.setChecked(checked);
    }

    @Override
    public void toggle() {
        Checkable v = (Checkable) findViewById(checkableId);

        if (v == null) {
            return;
        }

        v.toggle();
    }
}
