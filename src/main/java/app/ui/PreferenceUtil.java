/*
 * Reads an integer that is stored as a string preference. A non-numeric value makes
 * Integer.valueOf throw NumberFormatException.
 */
package app.ui;

import android.content.SharedPreferences;

public final class PreferenceUtil {
    public static int getIntPref(SharedPreferences prefs, String key, String defValue) {
        String strValue = prefs.getString(key, defValue);
        return Integer.valueOf(strValue);
    }
}
