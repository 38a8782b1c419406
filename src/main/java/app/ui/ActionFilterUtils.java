/*
 * Registers four action strings on the given IntentFilter, one addAction call each, in argument
 * order.
 */
package app.ui;

import android.content.IntentFilter;

public final class ActionFilterUtils {

    public static void addActions(IntentFilter filter, String a1, String a2, String a3, String a4) {
        filter.addAction(a1);
        filter.addAction(a2);
        filter.addAction(a3);
        filter.addAction(a4);
    }
}
