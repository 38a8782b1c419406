/*
 * Stopwatch listener with no overridden methods; it only holds a public reference to its map
 * fragment.
 */
package app.map;

import app.list.StopwatchView;

public class FileListHostCallback implements StopwatchView.StopwatchListener {

    public final MapFragment owner;

    public FileListHostCallback(MapFragment owner){
        this.owner = owner;
    }
}
