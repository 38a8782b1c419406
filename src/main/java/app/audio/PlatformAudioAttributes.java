/*
 * Wraps a platform AudioAttributes object (API 21 and up) and delegates equality, hashing and text
 * form to it. Two instances are equal only when both are PlatformAudioAttributes whose wrapped
 * attributes are equal.
 */
package app.audio;

import android.annotation.TargetApi;
import android.media.AudioAttributes;

@TargetApi(21)
public class PlatformAudioAttributes implements AudioAttributesApi {

    public int legacyStreamType = -1;

    public AudioAttributes mAudioAttributesWrapper;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlatformAudioAttributes)) {
            return false;
        }
        return mAudioAttributesWrapper.equals(
                ((PlatformAudioAttributes)o).mAudioAttributesWrapper);
    }

    @Override
    public int hashCode() {
        return mAudioAttributesWrapper.hashCode();
    }

    @Override
    public String toString() {
        return "AudioAttributesCompat: audioattributes=" + mAudioAttributesWrapper;
    }
}
