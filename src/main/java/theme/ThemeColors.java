package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * ContextCompat as the app's code calls it: permission checks, and the lock that colour lookups take.
 */
public final class ThemeColors {
    public static final Object lock = new Object();
    public static final Object value = lock;

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
