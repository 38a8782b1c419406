/*
 * Line style holding a width and a color. One constructor parses a color string with
 * Color.parseColor, which throws IllegalArgumentException on an unknown string, and keeps the
 * string; the other takes a ready color int and an enabled flag.
 */
package app.model;

import android.graphics.Color;

public class StyleConfig {
    public int width, index;
    public String colorName;
    public int color;
    public boolean enabled = false;

    public StyleConfig(int width, int index, String colorCode) {
        this.width = width;
        this.index = index;
        this.color = Color.parseColor(colorCode);
        this.colorName = colorCode;
    }

    public int getColor() {
        return color;
    }

    /**
     * This form leaves index at 0 and colorName null.
     */
    public StyleConfig(int width, int color, boolean enabled) {
        this.width = width;
        this.color = color;
        this.enabled = enabled;
    }
}
