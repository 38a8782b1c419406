/*
 * When run, calls setPlaying(true) on the history map fragment, then sets its playing field to
 * false.
 */
package app.map;

public class DeferredResetRunnable implements Runnable {

    private final HistoryMapFragment host;

    public DeferredResetRunnable(HistoryMapFragment host){
        this.host = host;
    }

    @Override
    public void run() {
        host.setPlaying(true);
        host.playing = false;
    }
}
