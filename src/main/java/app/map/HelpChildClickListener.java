/*
 * Forwards a tap on one help list row to the adapter's item listener. It passes the group and
 * child positions given at construction and a null title, and does nothing when the adapter has no
 * listener.
 */
package app.map;

import android.view.View;

public class HelpChildClickListener implements View.OnClickListener {
    public final HelpFragment.HelpExpandableAdapter adapter;
    public final int childPosition;
    public final int groupPosition;

    public HelpChildClickListener(HelpFragment.HelpExpandableAdapter helpExpandableAdapter, int groupPostion, int childPostion, String title) {
        this.adapter = helpExpandableAdapter;
        this.groupPosition = groupPostion;
        this.childPosition = childPostion;
    }

    public void onClick(View v) {
        if (this.adapter.listener != null) {
            this.adapter.listener.onHelpItemClicked(this.groupPosition, this.childPosition, null);
        }
    }
}
