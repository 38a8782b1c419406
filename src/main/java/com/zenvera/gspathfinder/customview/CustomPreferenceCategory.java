package com.zenvera.gspathfinder.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

/**
 * Preference category with colored, bold title text
 */
public class CustomPreferenceCategory extends PreferenceCategory {

    /**
     * Constructor with context
     *
     * @param context Context
     */
    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    /**
     * Constructor with context and attributes
     *
     * @param context Context
     * @param attrs   Attribute set
     */
    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor with context and attributes
     *
     * @param context      Context
     * @param attrs        Attribute set
     * @param defStyleAttr default style attribute
     */
    public CustomPreferenceCategory(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor with context and attributes
     *
     * @param context      Context
     * @param attrs        Attribute set
     * @param defStyleAttr default style attribute
     * @param defStyleRes  default style resource
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomPreferenceCategory(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        // This four-argument superclass constructor exists only from Lollipop on, so it is marked
        // with @TargetApi.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Relies on the superclass building a TextView, or the cast throws ClassCastException.
     * Context.getColor needs API 23. The color is resolved from the parent's context, so that
     * context's theme applies.
     */
    @Override
    public View onCreateView(ViewGroup parent) {
        final TextView view = (TextView) super.onCreateView(parent);
        Context context = parent.getContext();
        view.setTextColor(context.getColor(R.color.dogInfo_text_color));
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }
}
