/*
 * Wraps an AgingTestActivity so the dialog listeners can reach it through the AdapterHost type.
 */
package app.aging;

import app.base.AdapterHost;

import com.zenvera.gspathfinder.test.AgingTestActivity;

public class ActivityHolder implements AdapterHost {
    public final AgingTestActivity activity;

    public ActivityHolder(AgingTestActivity activity){
        this.activity = activity;
    }
}
