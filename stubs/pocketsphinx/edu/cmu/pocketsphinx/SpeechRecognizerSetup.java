/*
 * Stand-in for pocketsphinx's on-device keyword spotter: the recognizer's configuration.
 * c sets the acoustic model folder, d the dictionary; the stand-in needs neither.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup c(File acousticModel) {
        return this;
    }

    public SpeechRecognizerSetup d(File dictionary) {
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
