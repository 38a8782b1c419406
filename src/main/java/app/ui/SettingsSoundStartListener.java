/*
 * Load listener that plays the sound id given at construction once the pool reports a finished
 * load. It plays at full volume on both channels, priority 0, no loop and normal rate.
 */
package app.ui;

import android.media.SoundPool;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class SettingsSoundStartListener implements SoundPool.OnLoadCompleteListener{
    public final SettingsActivity activity;
    public final int soundId;

    public SettingsSoundStartListener(SettingsActivity activity, int soundId) {
        this.activity = activity;
        this.soundId = soundId;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // play the sound
        activity.soundPool.play(soundId, 1, 1, 0, 0, 1);
    }
}
