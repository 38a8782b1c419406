/*
 * Opens the private shared preferences file named prefs from the given context and keeps it for
 * callers.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHolder {

    public SharedPreferences preferences;

    public PreferencesHolder(Context context) {
        this.preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

}
