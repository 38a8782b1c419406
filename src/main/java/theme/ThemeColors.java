package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * ContextCompat as the app's code calls it: permission checks, and the lock that colour lookups take.
 */
public final class ThemeColors {
    public static final Object lock = new Object();

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
