/*
 * Shows an integer preference as a seek bar placed into the standard preference row where the
 * summary would be, with a label that shows the value and changes color by range. onCreateView
 * inflates the bar and registers this object as its listener. onSetInitialValue loads or stores
 * the starting value, onBindView and onProgressChanged push it into the bar and label, and
 * onStopTrackingTouch saves it once dragging ends. The bar's position is kept as the value minus
 * minValue, so the bar runs from 0 to maxValue - minValue.
 */
package com.zenvera.gspathfinder.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public SeekBar seekBar;
    public TextView valueView;
    /**
     * The preference value in minValue..maxValue units, not bar units.
     */
    public int progress;

    public int maxValue = 100;
    public int minValue = 1;
    /**
     * Values other than 1 make onProgressChanged round the value to the nearest multiple of this
     * step.
     */
    public int step = 1;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * SRC_ATOP keeps each drawable's shape but paints it in the given color. The bar's progress
     * drawable must be a LayerDrawable with an android.R.id.progress layer. Any exception, such as
     * a null seekBar or valueView before onCreateView has run, stops the remaining steps and is
     * only printed.
     */
    public void applyTintColor(final int color) {
        try {

            SeekBar track = seekBar;
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;

            LayerDrawable progressDrawable =
                    (LayerDrawable) track.getProgressDrawable();

            Drawable progressLayer =
                    progressDrawable.findDrawableByLayerId(android.R.id.progress);

            Drawable mThumb = track.getThumb();

            progressLayer.setColorFilter(
                    new PorterDuffColorFilter(
                            color, mode
                    ));

            mThumb.setColorFilter(new PorterDuffColorFilter(
                            color, mode));

            progressDrawable.setDrawableByLayerId(android.R.id.progress, progressLayer);

            valueView.setTextColor(color);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;

        // The seek bar position is offset by the minimum value
        if (seekBar != null)
            seekBar.setProgress(progress - minValue);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // The row view can be rebound after progress changed, so the thumb is resynced here; with
        // progress 50 and minValue 1 the thumb sits at 49.
        if (seekBar != null)
            seekBar.setProgress(progress - minValue);

        // Values from 15 to 85 get the normal color and a bare number. Any other value gets the
        // sensitive color and a word prefix: below 20 uses shake_sensitive, otherwise
        // shake_insensitive. So 10 shows the sensitive word and 10, while 90 shows the insensitive
        // word and 90.
        if ((progress >= 15) && (progress <= 85)) {

            applyTintColor(getContext().getColor(R.color.marker_text));
            if (valueView != null) {
                valueView.setText(String.valueOf(progress));
                valueView.setMinimumWidth(30);
            }
        } else {
            applyTintColor(getContext().getColor(R.color.sensitive));
            if (progress < 20) {

                if (valueView != null) {
                    valueView.setText(getContext().getString(R.string.shake_sensitive) + " " + String.valueOf(progress));
                    valueView.setMinimumWidth(30);
                }
            } else {

                if (valueView != null) {
                    valueView.setText(getContext().getString(R.string.shake_insensitive) + " " + String.valueOf(progress));
                    valueView.setMinimumWidth(30);
                }
            }
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // The bar is created only when the row has a summary view inside a ViewGroup. Otherwise
        // seekBar and valueView stay null, which the null checks elsewhere allow for.
        View oldView = view.findViewById(android.R.id.summary);
        if (oldView != null) {
            ViewParent oldContainer = oldView.getParent();
            if (oldContainer instanceof ViewGroup) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup newContainer = (ViewGroup) oldContainer;
                // Inflate the seek bar layout into the summary's container
                View newView = inflater.inflate(R.layout.seek_bar_preference, newContainer);
                seekBar = newView.findViewById(R.id.seekBar);
                // The bar is sized in its own units: with the defaults, 100 - 1 = 99, so positions
                // 0..99 map to values 1..100.
                seekBar.setMax(maxValue - minValue);
                seekBar.setOnSeekBarChangeListener(this);
                valueView = newView.findViewById(R.id.seekBarPrefValue);

            }
        }

        return view;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // 50 is used when the attribute holds no integer.
        return a.getInt(index, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Maps the bar position back to a value, clamps it, then snaps it to the step. With step 5
        // and position 11: 11 + 1 = 12, 12 / 5 = 2.4 rounds to 2, giving 10.
        int newValue = progress + minValue;

        if (newValue > maxValue) {
            newValue = maxValue;
        } else if (newValue < minValue) {
            newValue = minValue;
        } else if (step != 1 && newValue % step != 0) {
            newValue = Math.round(((float) newValue) / step) * step;
        }

        // callChangeListener lets a preference change listener reject the value; a rejected value
        // snaps the bar back to the last accepted one.
        if (!callChangeListener(newValue)) {
            // Reset current value if new value rejected
            seekBar.setProgress(this.progress - minValue);
        } else {

            this.progress = newValue;
            // Uses the same color and label bands as onBindView.
            if ((this.progress >= 15) && (this.progress <= 85)) {

                applyTintColor(getContext().getColor(R.color.marker_text));
                if (valueView != null) {
                    valueView.setText(String.valueOf(this.progress));
                    valueView.setMinimumWidth(30);
                }
            } else {
                applyTintColor(getContext().getColor(R.color.sensitive));
                if (this.progress < 20) {

                    if (valueView != null) {
                        valueView.setText(getContext().getString(R.string.shake_sensitive) + " " + String.valueOf(this.progress));
                        valueView.setMinimumWidth(30);
                    }
                } else {

                    if (valueView != null) {
                        valueView.setText(getContext().getString(R.string.shake_insensitive) + " " + String.valueOf(this.progress));
                        valueView.setMinimumWidth(30);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is saved only when dragging ends, not on every step. notifyChanged then
        // rebinds the row.
        persistInt(this.progress);
        notifyChanged();
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        if (restorePersistedValue) {
            // If nothing is stored, this falls back to the current field, which is 0 unless it was
            // already set.
            this.progress = this.getPersistedInt(this.progress);
        } else {
            // With no stored value, this uses the default from onGetDefaultValue if it is an
            // Integer, else 0, and saves it right away.
            int temp = 0;
            if (defaultValue instanceof Integer) {
                temp = (Integer) defaultValue;
            }
            persistInt(temp);
            this.progress = temp;
        }
    }
}
