/*
 * Plays the sound once its load completes, at full volume on both channels, priority 0, no loop
 * and normal rate. It plays the stored soundId, not the sampleId the callback reports.
 */
package app.ui;

import android.media.SoundPool;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final SettingsActivity activity;
    public final int soundId;

    public SoundLoadListener(SettingsActivity activity, int soundId) {
        this.activity = activity;
        this.soundId = soundId;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        activity.soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }
}
