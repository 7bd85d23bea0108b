package unnamed;

import android.speech.tts.TextToSpeech;

import com.dorrevia.dairy_app.Speech;

/** Hands the text-to-speech engine's start-up status to {@link Speech}. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {

    @Override
    public void onInit(int status) {
        Speech.onInit(status);
    }
}
