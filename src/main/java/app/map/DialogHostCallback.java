/*
 * Panel listener with no overridden methods that only holds a public reference to its map
 * fragment.
 */
package app.map;

import app.list.TimerPanel;

public class DialogHostCallback implements TimerPanel.PanelListener {

    public final MapFragment owner;

    public DialogHostCallback(MapFragment owner){
        this.owner = owner;
    }
}
