/*
 * Stand-in for pocketsphinx's on-device keyword spotter. It cannot hear: what it hears comes
 * from hear(text), which hands a listening keyphrase search's keyphrase to its listeners as a
 * partial result when the text holds it, as the real spotter does when it hears the phrase.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpeechRecognizer {
    private static final List<SpeechRecognizer> LISTENING = new ArrayList<>();

    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private String search;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String searchName, String keyphrase) {
        keyphrases.put(searchName, keyphrase);
    }

    public boolean startListening(String searchName) {
        if (!keyphrases.containsKey(searchName))
            return false;
        search = searchName;
        synchronized (LISTENING) {
            if (!LISTENING.contains(this))
                LISTENING.add(this);
        }
        return true;
    }

    /** Stops listening without a result; returns whether it was listening. */
    public boolean cancel() {
        synchronized (LISTENING) {
            search = null;
            return LISTENING.remove(this);
        }
    }

    public void shutdown() {
        cancel();
        listeners.clear();
    }

    /** Gives every listening recognizer the text as heard speech. */
    public static void hear(String text) {
        List<SpeechRecognizer> recognizers;
        synchronized (LISTENING) {
            recognizers = new ArrayList<>(LISTENING);
        }
        for (SpeechRecognizer recognizer : recognizers) {
            String keyphrase = recognizer.search == null ? null : recognizer.keyphrases.get(recognizer.search);
            if (keyphrase == null || !text.toUpperCase(Locale.ROOT).contains(keyphrase.toUpperCase(Locale.ROOT)))
                continue;
            for (RecognitionListener listener : new ArrayList<>(recognizer.listeners))
                listener.onPartialResult(new Hypothesis(keyphrase));
        }
    }
}
