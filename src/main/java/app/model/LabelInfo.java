/*
 * Display label whose text is resolved once from a string resource, with an icon id and a sort
 * position.
 */
package app.model;

import android.content.Context;

public class LabelInfo {
    public String label;
    public int iconId;
    public int sortOrder;

    public LabelInfo(Context context, int icon, int res, int index) {
        this.iconId = icon;
        this.label = context.getString(res);
        this.sortOrder = index;
    }

    public LabelInfo(Context context, int res, int index) {
        // Without an icon argument, the icon id is stored as -1.
        this.iconId = -1;
        this.sortOrder = index;
        this.label = context.getString(res);
    }
}
