/*
 * Text-to-speech init callback: on success it sets the engine's language to the default voice's
 * locale, or to the current voice's locale when the default has none.
 */
package app.map;

import android.speech.tts.TextToSpeech;

public class VoiceInitListener implements TextToSpeech.OnInitListener {
    public final MapFragment mapFragment;

    public VoiceInitListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                // The current voice is used only when the default voice's locale is null and the
                // current one's is not.
                if (mapFragment.tts.getDefaultVoice().getLocale() == null && mapFragment.tts.getVoice().getLocale() != null) {
                    mapFragment.tts.setLanguage(mapFragment.tts.getVoice().getLocale());
                } else {
                    if (mapFragment.tts.getDefaultVoice().getLocale() != null) {
                        mapFragment.tts.setLanguage(mapFragment.tts.getDefaultVoice().getLocale());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
