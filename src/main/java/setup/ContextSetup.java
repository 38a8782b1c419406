package setup;

import android.content.Context;

import io.github.inflationx.viewpump.ViewPump;

/**
 * Sets up view inflation for the app's contexts once the application context exists.
 */
public final class ContextSetup {
    public static void apply(Context context) {
        ViewPump.init(ViewPump.builder().build());
    }
}
