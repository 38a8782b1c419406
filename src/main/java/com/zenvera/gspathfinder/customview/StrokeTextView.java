/*
 * Draws text with an outline. When hasStroke is set, onDraw first paints the text in stroke style
 * using strokeColor and strokeWidth, then restores fill style and the original colors, and draws
 * the text again normally on top. The stroke settings come from the StrokeTextView styled
 * attributes in the constructor, or from the setters.
 */
package com.zenvera.gspathfinder.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

public class StrokeTextView extends TextView
{
    public boolean hasStroke=false;
    public float strokeWidth=0;
    public int strokeColor;

    public StrokeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Indices follow the order of R.styleable.StrokeTextView: 0 is the stroke flag, 1 the color, 2
        // the width.
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        hasStroke =a.getBoolean(0,false);
        strokeWidth =a.getFloat(2,0);
        // The fallback -1 is the int for opaque white.
        strokeColor =a.getColor(1,-1);
        a.recycle();
    }
    public void setHasStroke(boolean hasStroke)
    {
        this.hasStroke=hasStroke;
    }
    public float getmStrokeWidth()
    {
        return strokeWidth;
    }
    public void setmStrokeWidth(float mStrokeWidth)
    {
        this.strokeWidth = mStrokeWidth;
        // Only this setter calls invalidate. A new color or stroke flag shows on the next redraw.
        invalidate();
    }
    public int getmStrokeColor()
    {
        return strokeColor;
    }
    public void setmStrokeColor(int mStrokeColor)
    {
        this.strokeColor = mStrokeColor;
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        if(hasStroke)
        {
            try
            {
                // The whole color state list is saved so that the temporary single stroke color
                // does not lose the per-state text colors.
                ColorStateList states=getTextColors();
                getPaint().setStyle(Paint.Style.STROKE);
                getPaint().setStrokeWidth(strokeWidth);
                setTextColor(strokeColor);
                super.onDraw(canvas);
                getPaint().setStyle(Paint.Style.FILL);
                setTextColor(states);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // This fill pass runs whether or not a stroke was drawn, so the filled text covers the
        // inner half of the outline.
        super.onDraw(canvas);
    }
}
