package app.list;

import java.util.TimerTask;

/** 일정 시간 후 작은 뷰로 되돌린다. */
public class AutoHideTask extends TimerTask {

    public final TimerPanel panel;

    public AutoHideTask(TimerPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void run() {
        // This runs on the Timer thread. showSmallView posts its view changes itself.
        panel.showSmallView();
    }
}
